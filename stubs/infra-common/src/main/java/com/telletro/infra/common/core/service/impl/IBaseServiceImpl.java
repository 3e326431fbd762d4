// Stand-in for the platform library (infra-common): base service implementation over MyBatis-Plus ServiceImpl.
package com.telletro.infra.common.core.service.impl;

import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.common.facade.services.IBaseService;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

public class IBaseServiceImpl<E, M extends IBaseMapper<E>> extends ServiceImpl<M, E> implements IBaseService<E> {

    /** The entity's mapper, as the parts' services call it. */
    @Autowired
    protected M mapper;

    @Override
    public E findOne(Long id) {
        return id == null ? null : getById(id);
    }

    @Override
    public E findEntityById(String id) {
        return id == null || id.isBlank() ? null : getById(Long.valueOf(id.trim()));
    }

    @Override
    public void deleteByIds(Long[] ids) {
        if (ids != null && ids.length > 0) {
            removeByIds(Arrays.asList(ids));
        }
    }
}
