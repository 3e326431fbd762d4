// Stand-in for the platform library (infra-common): base MyBatis-Plus mapper of the entities.
package com.telletro.infra.common.facade.mapper.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface IBaseMapper<E> extends BaseMapper<E> {
}
