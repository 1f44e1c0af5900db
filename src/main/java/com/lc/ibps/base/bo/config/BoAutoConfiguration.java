package com.lc.ibps.base.bo.config;

import com.lc.ibps.base.bo.domain.BoInstance;

import java.util.Properties;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2CacheBuilder;
import net.oschina.j2cache.J2CacheConfig;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * This is the entry point of the business-object module for a Spring Boot application. It scans
 * the module's beans, adds its default settings and declares the beans that Boot does not give.
 */
@AutoConfiguration
@ComponentScan("com.lc.ibps")
@PropertySource("classpath:ibps-bo.properties")
public class BoAutoConfiguration {

	/**
	 * The cache channel of the domains and repositories: level 1 only, in this process.
	 */
	@Bean(destroyMethod = "close")
	public CacheChannel cacheChannel(Environment env) {
		J2CacheConfig config = new J2CacheConfig();
		config.setSerialization(env.getProperty("j2cache.serialization", "java"));
		config.setBroadcast(env.getProperty("j2cache.broadcast", "none"));
		config.setL1CacheName(env.getProperty("j2cache.L1.provider_class", "caffeine"));
		config.setL2CacheName(env.getProperty("j2cache.L2.provider_class", "none"));
		Properties l1 = new Properties();
		l1.setProperty("region.default", env.getProperty("caffeine.region.default", "1000, 30m"));
		config.setL1CacheProperties(l1);
		return J2CacheBuilder.init(config).getChannel();
	}

	/**
	 * The domain service of business-object data, which carries no stereotype of its own.
	 */
	@Bean
	public BoInstance boInstance() {
		return new BoInstance();
	}

}
