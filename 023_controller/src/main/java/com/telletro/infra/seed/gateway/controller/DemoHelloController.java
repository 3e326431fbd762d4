/*
 * Serves GET /demo/hello. The name query parameter, which defaults to world, goes first to the
 * domain user service and then to the external client. The remark and name of each returned DTO
 * are copied into an ordered map, which Spring writes out as the JSON reply.
 */
package com.telletro.infra.seed.gateway.controller;

import com.telletro.infra.seed.adapter.DemoExternalClient;
import com.telletro.infra.seed.domain.service.DemoUserService;
import com.telletro.infra.seed.facade.dto.DemoUserDto;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 演示用 Controller。
 * <p>
 * 作业流程示意：
 *   1) Controller 接收 HTTP 请求；
 *   2) 仅做参数获取和返回封装，不写业务判断；
 *   3) 把业务处理交给 Domain 服务；
 *   4) 需要外部能力时调用 Adapter（不直接写 HttpClient 细节）。
 * </p>
 */
@RestController
@RequestMapping("/demo/hello")
public class DemoHelloController {

    private final DemoUserService demoUserService;
    private final DemoExternalClient demoExternalClient;

    /**
     * Both collaborators arrive through constructor injection and sit in final fields, so the
     * controller keeps no other state between requests.
     */
    public DemoHelloController(DemoUserService demoUserService, DemoExternalClient demoExternalClient) {
        this.demoUserService = demoUserService;
        this.demoExternalClient = demoExternalClient;
    }

    @GetMapping
    public Map<String, Object> hello(@RequestParam(defaultValue = "world") String name) {
        // Domain 调用：承载业务语义和规则
        DemoUserDto fromDomain = demoUserService.greet(1L, name);
        // Adapter 调用：封装外部系统接入细节
        DemoUserDto fromAdapter = demoExternalClient.fetchRemote(2L, name);

        // LinkedHashMap keeps insertion order, so the JSON keys come out as code, msg, domain,
        // adapter. Both DTOs are dereferenced below, so each call must return a non-null DTO.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "harness-gateway 分层样例调用成功");
        result.put("domain", fromDomain.getRemark() + " / name=" + fromDomain.getName());
        result.put("adapter", fromAdapter.getRemark());
        return result;
    }
}
