/*
 * Checks an outbound target before any connection is made: checkUrl parses the string and accepts
 * only the http and https schemes, then it and both public host methods all pass through the
 * private checkHost. That method normalises the host, resolves every address for it and rejects
 * the whole host if any one address is wildcard, link-local or multicast. validatedAddresses
 * returns that same checked list, so a DNS hook can connect to exactly the addresses that passed.
 * Blank, unparseable or unresolvable input raises ConnectorAccessException; a scheme or address
 * that breaks the policy raises ConnectorPolicyException.
 */
package com.telletro.infra.harness.connector.adapter.support;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 目标地址访问安全校验。
 *
 * <p>在<strong>发起连接之前</strong>自行解析目标主机名并逐地址校验。地址校验在私有方法
 * {@link #checkHost} 中集中实现，{@link #checkUrl} 与
 * {@link #validatedAddresses}（供 OkHttp 自定义 DNS，避免二次解析出现 DNS rebind）
 * 均复用，保证策略一致。</p>
 *
 * <p>默认<strong>允许</strong>私网 / 环回，仅<strong>禁止</strong>链路本地（含 169.254.169.254 云元数据）、
 * 通配地址、组播与非 http/https 协议。</p>
 */
@Slf4j
@Component
public class ConnectorHostGuard {

    /**
     * 校验 HTTP 目标地址（http/https，且主机必须可解析且落在允许地址段）。
     *
     * @param url 拟访问的目标地址
     * @return 解析后的 URI（供调用方复用，避免重复解析）
     * @throws ConnectorAccessException URL 非法 / 主机无法解析
     * @throws ConnectorPolicyException 协议非 http/https，或目标地址命中禁止段
     */
    public URI checkUrl(String url) {
        if (url == null || url.isBlank()) {
            throw new ConnectorAccessException("目标地址为空，无法发起连接");
        }
        URI uri;
        try {
            // Input is trimmed before parsing; URI.create reports syntax errors as
            // IllegalArgumentException, which is turned into an access error that quotes the raw
            // input.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            throw new ConnectorAccessException("目标地址格式不合法：" + url);
        }
        // A string with no scheme, such as "example.com/x", parses as a relative URI with a null
        // scheme, which becomes "" and produces the missing-prefix message.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new ConnectorPolicyException("目标地址仅允许 http/https 协议，当前为："
                    + (scheme.isEmpty() ? "（缺协议前缀）" : scheme));
        }
        checkHost(uri.getHost(), url);
        return uri;
    }

    /**
     * 校验主机（供只需主机名的场景）。
     */
    public void checkHost(String host) {
        checkHost(host, host);
    }

    /**
     * 解析并校验主机，返回校验通过的地址列表（供 OkHttp 自定义 DNS 复用，无二次解析）。
     */
    public List<InetAddress> validatedAddresses(String host) {
        return checkHost(host, host);
    }

    private List<InetAddress> checkHost(String host, String display) {
        if (host == null || host.isBlank()) {
            throw new ConnectorAccessException("目标主机为空，无法发起连接：" + display);
        }
        // getHost() keeps IPv6 literals in brackets, such as "[::1]"; the brackets are removed so
        // getAllByName can parse the literal.
        String h = stripIpv6Brackets(host.trim().toLowerCase(Locale.ROOT));
        List<InetAddress> addresses = resolve(h);
        // One forbidden address rejects the host even if its other records would pass.
        for (InetAddress address : addresses) {
            checkAddress(h, address);
        }
        return addresses;
    }

    /**
     * 单一策略入口：禁止链路本地（含云元数据）/通配/组播；允许私网与环回。
     */
    private void checkAddress(String host, InetAddress address) {
        if (address.isAnyLocalAddress()) {
            throw new ConnectorPolicyException("禁止连接通配地址：" + host
                    + "（" + address.getHostAddress() + "）");
        }
        if (address.isLinkLocalAddress()) {
            throw new ConnectorPolicyException("禁止连接链路本地地址：" + host
                    + "（" + address.getHostAddress() + "，云元数据接口即属此段）");
        }
        if (address.isMulticastAddress()) {
            throw new ConnectorPolicyException("禁止连接组播地址：" + host);
        }
    }

    private List<InetAddress> resolve(String host) {
        try {
            // 字面量 IP 不触发外部 DNS；域名解析覆盖其全部 A/AAAA 记录
            return List.of(InetAddress.getAllByName(host));
        } catch (Exception e) {
            throw new ConnectorAccessException("目标主机无法解析：" + host + "，请检查地址或网络可达性");
        }
    }

    /** URL 里 IPv6 字面量以 [..] 包裹，主机比对前去掉括号。 */
    private String stripIpv6Brackets(String host) {
        // The length test leaves a bare "[]" unchanged.
        if (host.startsWith("[") && host.endsWith("]") && host.length() > 2) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

}
