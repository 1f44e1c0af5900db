package com.lc.ibps.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.lc.ibps.api.bo.service.IBoFormService;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/**
 * Stand-in for the form server of the larger system: records every definition given to
 * updateForm.
 */
@Service
public class BoFormServiceStub implements IBoFormService {

	private final List<BoDefPo> updated = new CopyOnWriteArrayList<>();

	@Override
	public void updateForm(BoDefPo boDefPo) {
		updated.add(boDefPo);
	}

	/**
	 * The definitions received, in order.
	 */
	public List<BoDefPo> getUpdated() {
		return updated;
	}
}
