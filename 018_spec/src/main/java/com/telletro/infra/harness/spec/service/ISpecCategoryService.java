/*
 * Declares the operations on spec categories: create, update, delete and detail lookups keyed by
 * category code with the operator's id. listTree returns the categories of one domain as tree
 * nodes.
 */
package com.telletro.infra.harness.spec.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.spec.dto.SpecCategoryDto;
import com.telletro.infra.harness.spec.dto.SpecCategoryTreeDto;
import com.telletro.infra.harness.spec.entity.SpecCategoryEntity;

import java.util.List;

public interface ISpecCategoryService extends IBaseService<SpecCategoryEntity> {

    SpecCategoryEntity createCategory(SpecCategoryDto categoryDto, Long operatorId);

    SpecCategoryEntity updateCategory(SpecCategoryDto categoryDto, Long operatorId);

    void deleteCategory(String categoryCode, Long operatorId);

    SpecCategoryEntity getCategoryDetail(String categoryCode, Long operatorId);

    List<SpecCategoryTreeDto> listTree(Long domainId);
}
