/*
 * Service over the shared categories (harness_category); the generic table operations come from
 * IBaseServiceImpl.
 */
package com.telletro.infra.harness.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.entity.CategoryEntity;
import com.telletro.infra.harness.mapper.CategoryMapper;
import com.telletro.infra.harness.service.ICategoryService;

import org.springframework.stereotype.Service;

@Service
public class CategoryServiceImpl extends IBaseServiceImpl<CategoryEntity, CategoryMapper> implements ICategoryService {
}
