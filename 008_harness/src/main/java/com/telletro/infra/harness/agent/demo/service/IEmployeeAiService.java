/*
 * Declares the employee create, lookup, list, update and delete operations an agent should
 * understand and call. Apart from delete's boolean, results use the Employee type nested in
 * EmployeeAiServiceImpl.
 */
package com.telletro.infra.harness.agent.demo.service;

import com.telletro.infra.harness.agent.demo.service.impl.EmployeeAiServiceImpl;

import java.util.Collection;

/**
 * 定义你需要 Agent 理解和执行的方法签名
 */
public interface IEmployeeAiService {

    EmployeeAiServiceImpl.Employee create(String name, Integer age, String department, String position);

    EmployeeAiServiceImpl.Employee getById(Long id);

    Collection<EmployeeAiServiceImpl.Employee> list();

    EmployeeAiServiceImpl.Employee update(Long id, String name, Integer age, String department, String position);

    boolean delete(Long id);
}
