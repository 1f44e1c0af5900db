/*
 * A Spring service that forwards data-object reads to BoInstanceRepository unchanged.
 */
package com.lc.ibps.base.bo.service.impl;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 业务数据服务。
 */
@Service
public class DefaultBoInstanceService {

	private BoInstanceRepository boInstanceRepository;

	@Autowired
	public void setBoInstanceRepository(BoInstanceRepository boInstanceRepository) {
		this.boInstanceRepository = boInstanceRepository;
	}

	/**
	 * 当前记录的数据模型，mode 为 table 或 instance。
	 */
	public DataObjectModel getDataObject(String mode, String pk, String code, Integer version) {
		// Passes mode, pk, code and version straight to the four-argument getDataObjectModel. Null
		// handling and the result are the repository's.
		return boInstanceRepository.getDataObjectModel(mode, pk, code, version);
	}
}
