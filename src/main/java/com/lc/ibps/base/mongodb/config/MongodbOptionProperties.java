package com.lc.ibps.base.mongodb.config;

import com.mongodb.connection.ClusterConnectionMode;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * MongoDB options of the module (prefix com.lc.ibps.mongodb). The cluster connection mode
 * (cluster-connection-mode, default SINGLE) decides whether writes run in a transaction:
 * only MULTIPLE does.
 */
@Component
@ConfigurationProperties(prefix = "com.lc.ibps.mongodb")
public class MongodbOptionProperties {

	private ClusterConnectionMode clusterConnectionMode = ClusterConnectionMode.SINGLE;

	public ClusterConnectionMode getClusterConnectionMode() {
		return clusterConnectionMode;
	}

	public void setClusterConnectionMode(ClusterConnectionMode clusterConnectionMode) {
		this.clusterConnectionMode = clusterConnectionMode;
	}

}
