/*
 * Manages stored connectors. It pages and lists only what the caller may read, creates and edits
 * connectors with configs checked by the type's adapter and encrypted before saving, deletes them,
 * tests their connectivity, and hands decrypted configs to internal callers. Permission checks and
 * lookups by code go through ConnectorAccessService. Per-type validation, host summaries and
 * change notices go through the adapter from ConnectorAdapterRegistry, and ConnectorSecretCipher
 * handles encryption. Config is never written unencrypted. Paged results and list entries carry no
 * config, a single read carries a masked copy, and resolveForUse returns it in plain form. Edits
 * and tests send masked placeholders through ConnectorConfigMask.preserveStoredSecrets so stored
 * secrets are kept.
 */
package com.telletro.infra.harness.connector.service.impl;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorAccessService;
import com.telletro.infra.harness.connector.adapter.ConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.ConnectorAdapterRegistry;
import com.telletro.infra.harness.connector.crypto.ConnectorConfigMask;
import com.telletro.infra.harness.connector.crypto.ConnectorSecretCipher;
import com.telletro.infra.harness.connector.dto.ConnectorDto;
import com.telletro.infra.harness.connector.dto.ConnectorQueryDto;
import com.telletro.infra.harness.connector.dto.ConnectorTestDto;
import com.telletro.infra.harness.connector.entity.ConnectorEntity;
import com.telletro.infra.harness.connector.enums.ConnectorStatus;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.mapper.ConnectorMapper;
import com.telletro.infra.harness.connector.service.IConnectorService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 连接器服务实现。
 *
 * <p>核心链路：
 * <ol>
 *   <li>新增 / 编辑：校验请求 -> 校验配置 -> 加密配置 -> 持久化。列表与查询接口不返回明文凭据，
 *       只提取安全摘要字段（主机等）入库，便于列表展示。</li>
 *   <li>测试连接：委托对应类型的 {@link ConnectorAdapter} 发起一次连通性验证，并把测试结果回写连接器的
 *       状态 / 最近测试时间 / 最近错误；测试时若配置里仍是脱敏占位符，会用库里已存凭据补齐。</li>
 *   <li>内部取用：通过 {@link #resolveForUse} 解密拿到配置（绕过脱敏）。</li>
 * </ol>
 * </p>
 */
@Slf4j
@Service
public class ConnectorServiceImpl extends IBaseServiceImpl<ConnectorEntity, ConnectorMapper>
		implements IConnectorService {

	/** 连接器编码校验正则：小写字母或数字开头，小写字母数字下划线连字符，长度 2~64 */
	private static final Pattern CODE_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9_-]{1,63}$");

	/** 连接器编码自动生成字符集：已去除易混淆字符（0/o、1/l/i） */
	private static final String CODE_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
	/** 连接器编码自动生成后缀长度，配合类型前缀组成完整编码 */
	private static final int CODE_SUFFIX_LEN = 6;
	/** 连接器编码自动生成最大重试次数 */
	private static final int CODE_GENERATE_RETRY = 5;

	/** 合法的可见范围取值 */
	private static final Set<String> VISIBILITIES = Set.of("PUBLIC", "ORGANIZATION", "PRIVATE");

	/** hostSummary 最大长度 */
	private static final int HOST_SUMMARY_MAX = 255;
	/** lastError 最大长度 */
	private static final int LAST_ERROR_MAX = 500;

	/**
	 * Supplies the read filter, lookups by code and the read/manage/use checks that every public
	 * method depends on.
	 */
	@Autowired
	private ConnectorAccessService accessService;

	/**
	 * Encrypts config JSON on write and decrypts it in parsePlainConfig; every read of configJson
	 * in this class passes through it.
	 */
	@Autowired
	private ConnectorSecretCipher cipher;

	/**
	 * require(type) returns the adapter for a type; resolveForUse also calls it only to make sure
	 * an adapter exists.
	 */
	@Autowired
	private ConnectorAdapterRegistry adapterRegistry;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPage<ConnectorDto> pageConnectors(ConnectorQueryDto query) {
		// Page bounds: a null or non-positive pageNum becomes 1; a null or non-positive pageSize
		// becomes 20, and anything above 200 is capped, so 500 becomes 200.
		int pageNum = (query.getPageNum() == null || query.getPageNum() < 1) ? 1 : query.getPageNum();
		int pageSize = (query.getPageSize() == null || query.getPageSize() < 1) ? 20 : Math.min(query.getPageSize(), 200);
		Page<ConnectorEntity> page = new Page<>(pageNum, pageSize);

		LambdaQueryWrapper<ConnectorEntity> wrapper = new LambdaQueryWrapper<>();
		// 可读范围兜底
		accessService.applyAccessible(wrapper, query.getUserId(), query.getOrgId());
		// 「仅看我的」
		if (Boolean.TRUE.equals(query.getOnlyMine()) && isLogged(query.getUserId())) {
			wrapper.eq(ConnectorEntity::getOwnerId, query.getUserId());
		}
		// 类型筛选
		if (notBlank(query.getConnectorType())) {
			wrapper.eq(ConnectorEntity::getConnectorType, query.getConnectorType().trim());
		}
		// 启用状态筛选
		if (query.getEnabled() != null) {
			// Enabled is stored as the integer 1 or 0, not as a boolean.
			wrapper.eq(ConnectorEntity::getEnabled, query.getEnabled() ? 1 : 0);
		}
		// 关键字模糊（编码 / 名称 / 描述 / 主机摘要）
		if (notBlank(query.getKeyword())) {
			String keyword = query.getKeyword().trim();
			// Wrapping the ORs in and() keeps them inside one parenthesised group, so a keyword
			// match cannot widen the results past the access and type filters.
			wrapper.and(w -> w.like(ConnectorEntity::getConnectorCode, keyword)
					.or().like(ConnectorEntity::getConnectorName, keyword)
					.or().like(ConnectorEntity::getDescription, keyword)
					.or().like(ConnectorEntity::getHostSummary, keyword));
		}
		wrapper.orderByDesc(ConnectorEntity::getAddTime);

		// Built without config, so listing never decrypts anything.
		return page(page, wrapper).convert(entity -> toDto(entity, false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ConnectorDto> listAccessible(Long userId, Long orgId, boolean onlyEnabled) {
		List<ConnectorDto> result = new ArrayList<>();
		// onlyEnabled is applied by the access service; entries here carry no config.
		for (ConnectorEntity entity : accessService.listAccessible(userId, orgId, onlyEnabled)) {
			result.add(toDto(entity, false));
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConnectorDto getConnector(String connectorCode, Long userId, Long orgId) {
		// A missing code and a forbidden read give different messages.
		ConnectorEntity entity = accessService.getByCode(connectorCode);
		if (entity == null) {
			throw new ConnectorAccessException("连接器不存在：" + connectorCode);
		}
		if (!accessService.canRead(entity, userId, orgId)) {
			throw new ConnectorAccessException("无权访问连接器：" + connectorCode);
		}
		// The only read path that attaches config, and that copy is masked.
		return toDto(entity, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public ConnectorDto createConnector(ConnectorDto dto, Long userId, Long orgId) {
		// Only a positive user id may create a connector, and that user becomes the owner.
		if (!isLogged(userId)) {
			throw new ConnectorAccessException("请先登录后再创建连接器");
		}
		// 1. 校验类型与凭据
		ConnectorType type = requireType(dto.getConnectorType());
		// 1.1 编码：未显式给出则按「类型前缀 + 随机后缀」自动生成；显式给出则做格式校验与查重
		String code;
		// A blank code triggers generation; an explicit code is trimmed, checked against the
		// pattern and checked for uniqueness.
		if (dto.getConnectorCode() == null || dto.getConnectorCode().trim().isEmpty()) {
			code = generateCode(type);
		} else {
			code = dto.getConnectorCode().trim();
			// Examples: "a" fails (too short), "Db" fails (uppercase), "db_main" passes.
			if (!CODE_PATTERN.matcher(code).matches()) {
				throw new ConnectorAccessException("连接器编码格式不合法：" + code
						+ "（要求小写字母或数字开头，可含字母/数字/下划线/连字符，长度 2~64）");
			}
			// Duplicates are rejected here by lookup, before anything is inserted.
			if (accessService.getByCode(code) != null) {
				throw new ConnectorAccessException("连接器编码已存在：" + code);
			}
		}
		Map<String, Object> config = requireConfig(dto.getConfig(), type);

		ConnectorAdapter adapter = adapterRegistry.require(type);
		// Validation runs before any entity is built, so an invalid config throws and nothing is
		// saved.
		adapter.validate(config);

		// 2. 组装并加密入库，hostSummary 用于列表安全展示
		ConnectorEntity entity = new ConnectorEntity();
		entity.setConnectorCode(code);
		// A blank name is rejected by requireText, so every saved connector has an explicit name.
		entity.setConnectorName(defaultIfBlank(
				requireText(dto.getConnectorName(), "连接器名称不能为空"), code));
		entity.setConnectorType(type.getCode());
		entity.setDescription(trimTo(dto.getDescription(), 512));
		// The config map is serialized to JSON and encrypted; only the ciphertext is persisted.
		entity.setConfigJson(cipher.encrypt(JSONUtil.toJsonStr(config)));
		entity.setHostSummary(trimTo(adapter.summary(config), HOST_SUMMARY_MAX));
		// A new connector stays UNKNOWN until a test writes ONLINE or OFFLINE.
		entity.setStatus(ConnectorStatus.UNKNOWN.getCode());
		entity.setOwnerId(userId);
		// 未传组织时按 0 存储
		entity.setOrgId(orgId == null ? 0L : orgId);
		entity.setVisibility(normalizeVisibility(dto.getVisibility()));
		// enabled defaults to true when the request leaves it null.
		entity.setEnabled(dto.getEnabled() == null || dto.getEnabled() ? 1 : 0);

		save(entity);
		log.info("创建连接器成功, code={}, type={}, ownerId={}", code, type.getCode(), userId);
		return toDto(entity, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public ConnectorDto updateConnector(ConnectorDto dto, Long userId, Long orgId) {
		// requireManageable both loads the connector and enforces the right to manage it.
		String code = requireText(dto.getConnectorCode(), "连接器编码不能为空").trim();
		ConnectorEntity entity = accessService.requireManageable(code, userId);

		// The type comes from the stored row, so a request cannot switch the adapter.
		ConnectorType type = requireType(entity.getConnectorType());
		// 编辑不允许变更类型，若要换类型请删除后重建
		if (notBlank(dto.getConnectorType()) && !type.getCode().equals(dto.getConnectorType().trim())) {
			throw new ConnectorAccessException("连接器类型不可变更，请删除后重建");
		}
		ConnectorAdapter adapter = adapterRegistry.require(type);

		// Config is replaced only when a non-empty map is sent; null or empty keeps the stored
		// config, status and last error.
		if (dto.getConfig() != null && !dto.getConfig().isEmpty()) {
			Map<String, Object> stored = parsePlainConfig(entity);
			// 脱敏占位符回填已存凭据，避免用户编辑时必须重输密码
			Map<String, Object> merged = ConnectorConfigMask.preserveStoredSecrets(dto.getConfig(), stored);
			// Validation runs on the merged map, so placeholders have already been replaced by
			// real stored secrets.
			adapter.validate(merged);
			entity.setConfigJson(cipher.encrypt(JSONUtil.toJsonStr(merged)));
			entity.setHostSummary(trimTo(adapter.summary(merged), HOST_SUMMARY_MAX));
			// A new config makes the earlier test result stale, so status goes back to UNKNOWN and
			// the last error is cleared.
			entity.setStatus(ConnectorStatus.UNKNOWN.getCode());
			entity.setLastError(null);
		}
		// A blank name is ignored rather than cleared, but any non-null description replaces the
		// old one, and "" clears it.
		if (notBlank(dto.getConnectorName())) {
			entity.setConnectorName(dto.getConnectorName().trim());
		}
		if (dto.getDescription() != null) {
			entity.setDescription(trimTo(dto.getDescription(), 512));
		}
		if (notBlank(dto.getVisibility())) {
			entity.setVisibility(normalizeVisibility(dto.getVisibility()));
		}
		if (dto.getEnabled() != null) {
			entity.setEnabled(dto.getEnabled() ? 1 : 0);
		}

		// onConfigChanged fires after every update, including edits that only change the name.
		updateById(entity);
		adapter.onConfigChanged(entity.getConnectorCode());
		log.info("更新连接器成功, code={}, operator={}", entity.getConnectorCode(), userId);
		return toDto(entity, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void removeConnector(String connectorCode, Long userId) {
		ConnectorEntity entity = accessService.requireManageable(connectorCode, userId);
		// The row is removed before the adapter is notified; if the stored type no longer
		// resolves, the notice is skipped.
		removeById(entity.getId());
		// 通知对应适配器连接配置已变更
		ConnectorType type = ConnectorType.of(entity.getConnectorType());
		if (type != null) {
			adapterRegistry.require(type).onConfigChanged(entity.getConnectorCode());
		}
		log.info("删除连接器成功, code={}, operator={}", entity.getConnectorCode(), userId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String testConnection(ConnectorTestDto testDto, Long userId, Long orgId) {
		// 1. 解析目标连接器（新建场景可能尚未入库）
		boolean hasCode = notBlank(testDto.getConnectorCode());
		// With a code, the connector must exist and the caller must be able to manage it. Without
		// a code, an unsaved config is tested, no stored row is needed and no status is written.
		ConnectorEntity stored = hasCode ? accessService.getByCode(testDto.getConnectorCode()) : null;
		if (hasCode) {
			if (stored == null) {
				throw new ConnectorAccessException("连接器不存在：" + testDto.getConnectorCode());
			}
			if (!accessService.canManage(stored, userId)) {
				throw new ConnectorAccessException("只有连接器所有者可以测试它的连通性：" + stored.getConnectorCode());
			}
		}

		// 2. 确定类型与适配器；优先用测试入参的类型
		ConnectorType type = requireType(notBlank(testDto.getConnectorType())
				? testDto.getConnectorType() : (stored == null ? null : stored.getConnectorType()));
		// The request's type is used when given but must match a stored connector's type; if
		// both are absent, requireType(null) throws.
		if (stored != null && ConnectorType.of(stored.getConnectorType()) != type) {
			throw new ConnectorAccessException("连接器类型不可变更，请删除后重建");
		}
		ConnectorAdapter adapter = adapterRegistry.require(type);

		// 3. 拼装测试配置：优先用入参配置（含脱敏占位符 -> 回填已存凭据），否则回退到已存配置
		Map<String, Object> config = testDto.getConfig();
		// An empty request config falls back to the stored config, but only when a connector was
		// found.
		if (config == null || config.isEmpty()) {
			if (stored == null) {
				throw new ConnectorAccessException("没有待测试的连接配置");
			}
			config = parsePlainConfig(stored);
		} else if (stored != null) {
			// A sent config for a stored connector has its masked placeholders refilled with the
			// stored secrets before testing.
			config = ConnectorConfigMask.preserveStoredSecrets(config, parsePlainConfig(stored));
		}

		// The start time is used only for the duration in the success log.
		long start = System.currentTimeMillis();
		try {
			// validate is inside the try, so a validation failure is also recorded as OFFLINE and
			// rethrown as ConnectorAccessException.
			adapter.validate(config);
			String message = adapter.testConnection(config);
			if (stored != null) {
				// Only stored connectors get their status written back.
				markTest(stored, ConnectorStatus.ONLINE, null);
			}
			log.info("连接器测试连接成功, type={}, costMs={}", type.getCode(), System.currentTimeMillis() - start);
			return message;
		} catch (Exception e) {
			String reason = describe(e);
			if (stored != null) {
				markTest(stored, ConnectorStatus.OFFLINE, reason);
			}
			log.warn("连接器测试连接失败, type={}, reason={}", type.getCode(), reason);
			// The original exception stays attached as the cause.
			throw new ConnectorAccessException("连接失败：" + reason, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resolved resolveForUse(String connectorCode, Long userId, Long orgId) {
		// requireUsable performs the use-permission check; the returned config is decrypted and
		// never masked.
		ConnectorEntity entity = accessService.requireUsable(connectorCode, userId, orgId);
		ConnectorType type = requireType(entity.getConnectorType());
		adapterRegistry.require(type);
		return new Resolved(entity, type, parsePlainConfig(entity));
	}

	/** 自动生成编码：「类型前缀_随机后缀」，与已有编码冲突时重试。 */
	private String generateCode(ConnectorType type) {
		// Codes look like "<type code>_" plus 6 characters from a 31-character alphabet (31^6 ≈
		// 887 million suffixes), and each attempt checks for collisions by lookup.
		for (int i = 0; i < CODE_GENERATE_RETRY; i++) {
			String code = type.getCode() + "_"
					+ RandomUtil.randomString(CODE_ALPHABET, CODE_SUFFIX_LEN);
			if (accessService.getByCode(code) == null) {
				return code;
			}
		}
		// Thrown after 5 colliding attempts.
		throw new ConnectorAccessException("自动生成连接器编码失败，请手动指定一个编码");
	}

	/** 回写测试状态 / 最近测试时间 / 最近错误 */
	private void markTest(ConnectorEntity entity, ConnectorStatus status, String error) {
		// Update failures are logged, not rethrown, so the test result returned to the caller
		// stays the same; the in-memory entity keeps the new values either way.
		try {
			entity.setStatus(status.getCode());
			entity.setLastTestTime(new Date());
			// A null error clears lastError; a 600-character error is cut to its first 500
			// characters.
			entity.setLastError(trimTo(error, LAST_ERROR_MAX));
			updateById(entity);
		} catch (Exception e) {
			// 回写失败不影响测试结论，仅记录
			log.warn("回写连接器测试状态失败, code={}", entity.getConnectorCode(), e);
		}
	}

	/** 实体 -> DTO；withMaskedConfig=true 时附脱敏配置 */
	private ConnectorDto toDto(ConnectorEntity entity, boolean withMaskedConfig) {
		ConnectorDto dto = new ConnectorDto();
		// The numeric id is exposed as a string, and null stays null.
		dto.setId(entity.getId() == null ? null : String.valueOf(entity.getId()));
		dto.setConnectorCode(entity.getConnectorCode());
		dto.setConnectorName(entity.getConnectorName());
		dto.setConnectorType(entity.getConnectorType());
		ConnectorType type = ConnectorType.of(entity.getConnectorType());
		if (type != null) {
			dto.setConnectorTypeLabel(type.getLabel());
		}
		dto.setDescription(entity.getDescription());
		// A null enabled column counts as enabled, matching the default used on create.
		dto.setEnabled(entity.getEnabled() == null || entity.getEnabled() == 1);
		dto.setVisibility(entity.getVisibility());
		dto.setOwnerId(entity.getOwnerId());
		dto.setStatus(entity.getStatus());
		dto.setHostSummary(entity.getHostSummary());
		dto.setLastTestTime(entity.getLastTestTime());
		dto.setLastError(entity.getLastError());
		dto.setAddTime(entity.getAddTime());
		if (withMaskedConfig) {
			// Decrypts first, then masks the plain map.
			dto.setConfig(ConnectorConfigMask.mask(parsePlainConfig(entity)));
		}
		return dto;
	}

	/** 解密并解析连接配置。 */
	private Map<String, Object> parsePlainConfig(ConnectorEntity entity) {
		String json = cipher.decrypt(entity.getConfigJson());
		// A null or blank decrypted result yields an empty ordered map instead of a parse error.
		return (json == null || json.isBlank()) ? new LinkedHashMap<>() : JSONUtil.parseObj(json);
	}

	private ConnectorType requireType(String code) {
		ConnectorType type = ConnectorType.of(code);
		if (type == null) {
			// The message lists every accepted type code.
			throw new ConnectorAccessException("连接器类型不合法：" + code
					+ "，可选值 " + ConnectorType.allCodes());
		}
		return type;
	}

	private Map<String, Object> requireConfig(Map<String, Object> config, ConnectorType type) {
		// Create rejects null or empty configs, using the type's label in the message.
		if (config == null || config.isEmpty()) {
			throw new ConnectorAccessException(type.getLabel() + " 的连接配置不能为空");
		}
		return config;
	}

	/**
	 * null or blank gives "PRIVATE"; " public " gives "PUBLIC"; any other value, such as "team",
	 * throws.
	 */
	private String normalizeVisibility(String visibility) {
		if (visibility == null || visibility.isBlank()) {
			return "PRIVATE";
		}
		String v = visibility.trim().toUpperCase();
		if (!VISIBILITIES.contains(v)) {
			throw new ConnectorAccessException("可见范围不合法：" + visibility + "，可选值 PUBLIC/ORGANIZATION/PRIVATE");
		}
		return v;
	}

	private String describe(Exception e) {
		String message = e.getMessage();
		Throwable cause = e.getCause();
		// Walks the cause chain until a non-blank message turns up: a wrapper with a null message
		// caused by an exception with message "refused" gives "refused".
		while ((message == null || message.isBlank()) && cause != null) {
			message = cause.getMessage();
			cause = cause.getCause();
		}
		// If no message is found anywhere in the chain, the outer exception's simple class name is
		// used.
		return defaultIfBlank(message, e.getClass().getSimpleName());
	}

	private boolean isLogged(Long userId) {
		// Null, zero and negative ids all count as not logged in.
		return userId != null && userId > 0;
	}

	private boolean notBlank(String s) {
		return s != null && !s.isBlank();
	}

	private String requireText(String s, String message) {
		if (!notBlank(s)) {
			throw new ConnectorAccessException(message);
		}
		return s;
	}

	private String defaultIfBlank(String s, String def) {
		return notBlank(s) ? s : def;
	}

	private String trimTo(String s, int max) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		// Trims first, then truncates to max characters; null passes through as null.
		return t.length() <= max ? t : t.substring(0, max);
	}
}
