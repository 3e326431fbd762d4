/*
 * Keeps employees in a process-local concurrent map under ids counted from 1, exposed as a
 * business tool component. Every method returns the stored instances themselves, so changes made
 * through update, or by a caller, show up in later reads, and nothing survives a restart.
 */
package com.telletro.infra.harness.agent.demo.service.impl;

import com.telletro.infra.harness.agent.annotation.BusinessToolComponent;
import com.telletro.infra.harness.agent.demo.service.IEmployeeAiService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 员工管理示例业务（内存存储），供 Agent 作为业务工具调用
 */
@BusinessToolComponent("employee")
public class EmployeeAiServiceImpl implements IEmployeeAiService {

    private final Map<Long, Employee> employees = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    public Employee create(String name, Integer age, String department, String position) {
        // Fields are stored as given, with no checks, so nulls are allowed.
        Employee e = new Employee(ids.incrementAndGet(), name, age, department, position);
        employees.put(e.getId(), e);
        return e;
    }

    @Override
    public Employee getById(Long id) {
        // The guard is needed because ConcurrentHashMap.get(null) throws NullPointerException.
        return id == null ? null : employees.get(id);
    }

    @Override
    public Collection<Employee> list() {
        // A new list over the same objects, in no set order.
        return new ArrayList<>(employees.values());
    }

    @Override
    public Employee update(Long id, String name, Integer age, String department, String position) {
        // A partial update: only non-null arguments overwrite, so a field can never be cleared to
        // null. An unknown id returns null.
        Employee e = getById(id);
        if (e == null) {
            return null;
        }
        if (name != null) e.setName(name);
        if (age != null) e.setAge(age);
        if (department != null) e.setDepartment(department);
        if (position != null) e.setPosition(position);
        return e;
    }

    @Override
    public boolean delete(Long id) {
        // False for a null or unknown id.
        return id != null && employees.remove(id) != null;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Employee {
        private Long id;
        private String name;
        private Integer age;
        private String department;
        private String position;
    }
}
