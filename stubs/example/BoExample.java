/*
 * Runs the module end to end as a standalone program; the exit status is 1 when run throws a
 * RuntimeException, else 0.
 */
package example;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import com.lc.ibps.base.bo.constants.SaveType;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.domain.BoInstance;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;

/**
 * Example: starts the module against MariaDB (ibps_bo, ibps/ibps on 127.0.0.1:3306) and MongoDB on 127.0.0.1:27017,
 * defines an order with a one-to-many sub from JSON, generates its tables, saves, reads and deletes one order in its
 * table and in MongoDB, then removes the definition and its tables.
 */
@SpringBootApplication
public class BoExample {

	private static final String DEF = "[{'code':'ex_order','name':'Order','type':'object','pk':'id','attrs':["
			+ "{'code':'id','fieldName':'ID_','dataType':'varchar','attrLength':64},"
			+ "{'code':'no','fieldName':'NO_','dataType':'varchar','attrLength':20},"
			+ "{'code':'amount','fieldName':'AMOUNT_','dataType':'number','attrLength':12,'precision':2}],"
			+ "'subBoDefs':[{'code':'ex_item','name':'Item','pk':'id','fk':'orderId','relation':'one2many','attrs':["
			+ "{'code':'id','fieldName':'ID_','dataType':'varchar','attrLength':64},"
			+ "{'code':'orderId','fieldName':'ORDER_ID_','dataType':'varchar','attrLength':64},"
			+ "{'code':'name','fieldName':'NAME_','dataType':'varchar','attrLength':40}]}]}]";

	private static final String DATA = "{'no':'A1','amount':12.5,'ex_item':[{'name':'pen'},{'name':'ink'}]}";

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(BoExample.class);
		application.setDefaultProperties(Map.of("spring.datasource.url", "jdbc:mariadb://127.0.0.1:3306/ibps_bo",
				"spring.datasource.username", "ibps", "spring.datasource.password", "ibps",
				"spring.main.banner-mode", "off", "logging.level.root", "error"));
		ConfigurableApplicationContext context = application.run(args);
		int status = 0;
		try {
			// The prefix is the time modulo 100000, e.g. 1700000012345 ms gives ex12345, hence the
			// code ex12345_order.
			run(context, "ex" + System.currentTimeMillis() % 100000);
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 1;
		}
		int exitCode = status;
		System.exit(SpringApplication.exit(context, () -> exitCode));
	}

	private static void run(ConfigurableApplicationContext context, String prefix) {
		BoDef boDef = context.getBean(BoDef.class);
		BoInstance boInstance = context.getBean(BoInstance.class);
		BoInstanceRepository instances = context.getBean(BoInstanceRepository.class);
		MongodbBoInstanceService mongodb = context.getBean(MongodbBoInstanceService.class);
		String code = prefix + "_order";
		// Swapping ex_ for the prefix and single for double quotes makes the JSON this run uses.
		String data = DATA.replace("ex_", prefix + "_").replace('\'', '"');

		boDef.save(BoDefBuilder.build(DEF.replace("ex_", prefix + "_").replace('\'', '"'), SaveType.SAVE.value()));
		BoDefPo def = context.getBean(BoDefRepository.class).getByCode(code);
		boDef.genBoTable(def);
		System.out.println("Defined " + code + " v" + def.getVersion() + " with sub " + def.getSubDefList().get(0).getCode());

		DataObjectModel row = instances.getDataObjectModelByCode(code, data);
		String id = boInstance.saveDataObjectModel("table", row).getResultId();
		System.out.println("Table:   " + instances.getDataObjectModel("table", id, code).getData());

		DataObjectModel doc = instances.getDataObjectModelByCode(code, data);
		mongodb.save(doc);
		System.out.println("MongoDB: " + mongodb.getDataObject(doc.getId(), code, def.getVersion()).getData());

		boInstance.removeDataObject("table", code, def.getVersion(), new String[] { id });
		mongodb.removeDataObject(code, def.getVersion(), new String[] { doc.getId() });
		boDef.deleteByIds(BoDef.DELETE_ALL_VERSION, true, def.getId(), def.getSubDefList().get(0).getId());
		System.out.println("Deleted both records, the definition and its tables");
	}

}
