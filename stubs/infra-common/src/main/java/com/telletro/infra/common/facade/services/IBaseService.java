// Stand-in for the platform library (infra-common): base service over a MyBatis-Plus IService.
package com.telletro.infra.common.facade.services;

import com.baomidou.mybatisplus.spring.service.IService;

public interface IBaseService<E> extends IService<E> {

    E findOne(Long id);

    E findEntityById(String id);

    void deleteByIds(Long[] ids);
}
