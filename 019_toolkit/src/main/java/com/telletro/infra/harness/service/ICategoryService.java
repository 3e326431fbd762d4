/*
 * Service over the shared categories (harness_category).
 */
package com.telletro.infra.harness.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.entity.CategoryEntity;

public interface ICategoryService extends IBaseService<CategoryEntity> {
}
