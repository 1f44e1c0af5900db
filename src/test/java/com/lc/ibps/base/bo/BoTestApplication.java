package com.lc.ibps.base.bo;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The Spring Boot application the tests start the module in.
 */
@SpringBootApplication
public class BoTestApplication {

}
