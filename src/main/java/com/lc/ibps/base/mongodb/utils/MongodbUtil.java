package com.lc.ibps.base.mongodb.utils;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * MongoDB helpers.
 */
public class MongodbUtil {

	/**
	 * Drops the collection when it exists.
	 */
	public static void dropMongodbCollection(MongoTemplate mongoTemplate, String collectionName) {
		if (mongoTemplate.collectionExists(collectionName)) {
			mongoTemplate.dropCollection(collectionName);
		}
	}

}
