/*
 * Starts the full module context and checks that it holds a bean of each listed domain, handler,
 * helper, service, repository and strategy type.
 */
package com.lc.ibps.base.bo;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.domain.BoInstance;
import com.lc.ibps.base.bo.handler.impl.PhysicalTableDataHandlerImpl;
import com.lc.ibps.base.bo.helper.MongodbDataHelper;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.repository.impl.BoInstanceRepositoryImpl;
import com.lc.ibps.base.bo.strategy.impl.JacksonFormDataExecutorStrategy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class BoContextTest extends AbstractBoTest {

	@Autowired
	private ApplicationContext context;

	@Test
	void everyServiceAndRepositoryOfTheModuleIsABean() {
		for (Class<?> type : new Class<?>[] { BoDef.class, BoInstance.class, PhysicalTableDataHandlerImpl.class,
				MongodbDataHelper.class, MongodbBoInstanceService.class, BoInstanceRepositoryImpl.class,
				JacksonFormDataExecutorStrategy.class }) {
			// getBean by type throws when no matching bean exists or more than one does, so a
			// failure of either kind ends the test. The type name labels the failure.
			assertNotNull(context.getBean(type), type.getName());
		}
	}

}
