/*
 * Runs mail actions for a connector config map through Jakarta Mail: sending over SMTP, and
 * listing folders, paging, searching, reading messages and fetching attachments over IMAP. Each
 * public action converts the map with toConfig, opens its own Store and Folder or Transport, and
 * closes them in finally, so no connection or Session outlives a call. Hosts pass
 * hostGuard.checkHost before any connect, and limits and timeouts are read from properties on
 * every call. ConnectorAccessException and ConnectorPolicyException pass through as thrown; any
 * other failure is wrapped with a message built by describe. The uid in each MessageBrief is the
 * key that readMessage and downloadAttachment take.
 */
package com.telletro.infra.harness.connector.adapter;

import cn.hutool.core.bean.BeanUtil;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.support.ConnectorHostGuard;
import com.telletro.infra.harness.connector.config.ConnectorProperties;
import com.telletro.infra.harness.connector.dto.EmailConnectConfig;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;
import jakarta.mail.search.SubjectTerm;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 邮箱连接器适配器 —— SMTP 发信 + IMAP 收信/读信/检索/下载附件。
 * <p>
 * 一套连接覆盖全部邮件动作（{@link com.telletro.infra.harness.connector.dto.EmailConnectConfig}）：
 * <ul>
 *   <li><b>发信</b> —— {@link #send}；</li>
 *   <li><b>列出文件夹</b> —— {@link #listFolders}（各文件夹总量 / 未读）；</li>
 *   <li><b>读信列表</b> —— {@link #listMessages}（分页，按 IMAP 顺序号从新到旧）；</li>
 *   <li><b>检索</b> —— {@link #search}（按主题 / 发件人 / 日期范围）；</li>
 *   <li><b>读信正文</b> —— {@link #readMessage}（主题 / 发件人 / 正文 / 附件清单）；</li>
 *   <li><b>下载附件</b> —— {@link #downloadAttachment}；</li>
 *   <li><b>认证检测</b> —— {@link #testConnection}（IMAP 登录 + SMTP 认证）。</li>
 * </ul>
 * IMAP / SMTP 主机在建立连接前经 {@link ConnectorHostGuard} 校验。
 * </p>
 * config 必填字段：imapHost、smtpHost、username（邮箱地址，同时作为登录名）、password。
 * 163 / QQ 等邮箱的 password 须填授权码。
 */
@Slf4j
@Component
public class EmailConnectorAdapter implements ConnectorAdapter {

    /** IMAP 默认文件夹（收件箱）。 */
    public static final String DEFAULT_FOLDER = "INBOX";

    /** 发信正文的硬上限（字符），超出拒绝发送。 */
    private static final int MAX_BODY_CHARS = 200_000;

    /**
     * Supplies every mail limit and timeout through getMail(); it is read on each call rather than
     * cached, so a changed value applies to the next action.
     */
    @Autowired
    private ConnectorProperties properties;

    /**
     * Only openStore and openTransport call checkHost, and both do so before any network connect,
     * so every IMAP and SMTP host is checked.
     */
    @Autowired
    private ConnectorHostGuard hostGuard;

    @Override
    public ConnectorType type() {
        return ConnectorType.EMAIL;
    }

    @Override
    public void validate(Map<String, Object> config) {
        // Fields are checked in a fixed order and the first blank one throws, so a config missing
        // several fields reports only one per call; ports and the SSL flag are not checked here.
        EmailConnectConfig cfg = toConfig(config);
        requireText(cfg.getImapHost(), "邮箱配置缺少 imapHost（收信服务器）");
        requireText(cfg.getUsername(), "邮箱配置缺少 username（邮箱地址，同时作为登录名）");
        requireText(cfg.getPassword(), "邮箱配置缺少 password（登录密码或授权码；163/QQ 等须用授权码）");
        requireText(cfg.getSmtpHost(), "邮箱配置缺少 smtpHost（发信服务器）");
    }

    @Override
    public String summary(Map<String, Object> config) {
        EmailConnectConfig cfg = toConfig(config);
        // A blank imapHost gives the bare label; otherwise the summary shows both hosts trimmed,
        // each with the effective port the config resolves.
        if (!notBlank(cfg.getImapHost())) {
            return "email";
        }
        return cfg.getImapHost().trim() + ":" + cfg.effectiveImapPort()
                + " / " + cfg.getSmtpHost().trim() + ":" + cfg.effectiveSmtpPort();
    }

    // ==================== connection test ====================

    @Override
    public String testConnection(Map<String, Object> config) {
        // Taken before conversion and validation, so the reported time covers the config checks
        // and both logins.
        long start = System.currentTimeMillis();
        EmailConnectConfig cfg = toConfig(config);
        // toConfig on the line above already throws for a null map, so validate only sees a
        // converted config.
        validate(config);

        // 1) 收信侧：IMAP 登录 + 打开收件箱 + 取计数
        Store store = null;
        Folder folder = null;
        String imap;
        try {
            store = openStore(cfg);
            // Opening read-only lets the counts prove the login works without changing any message
            // flag.
            folder = openFolder(store, DEFAULT_FOLDER, Folder.READ_ONLY);
            imap = "收件箱共 " + folder.getMessageCount() + " 封，未读 " + folder.getUnreadMessageCount() + " 封";
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("IMAP 登录失败：" + describe(e), e);
        } finally {
            // The folder is closed before its store, and both closes run even when login failed
            // part way.
            closeQuietly(folder);
            closeQuietly(store);
        }

        // 2) 发信侧：SMTP 认证
        Transport transport = null;
        String smtp;
        try {
            // SMTP is only tried after IMAP succeeded; connecting authenticates, and no message is
            // sent.
            transport = openTransport(cfg);
            smtp = "SMTP 认证通过";
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("SMTP 登录失败（" + cfg.getSmtpHost().trim() + ":"
                    + cfg.effectiveSmtpPort() + "）：" + describe(e), e);
        } finally {
            closeQuietly(transport);
        }

        // Reached only when both sides passed; any failure above throws instead of returning a
        // partial result.
        return "邮箱认证成功（收信 " + cfg.getImapHost().trim() + ":" + cfg.effectiveImapPort()
                + "，发信 " + cfg.getSmtpHost().trim() + ":" + cfg.effectiveSmtpPort()
                + "），" + imap + "，" + smtp
                + "，耗时 " + (System.currentTimeMillis() - start) + " ms";
    }

    // ==================== ① 列出文件夹 ====================

    /**
     * 列出可见文件夹 + 各自的总量 / 未读数（一次 LIST 递归，取总量 / 未读要对每个文件夹做一次只读打开；
     * 单文件夹不存在或打开异常时跳过继续，整体不中断）。已列出与已跳过的合计封顶
     * {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getFolderMaxCount}。
     */
    public List<MailFolder> listFolders(Map<String, Object> config) {
        // One IMAP login serves the whole listing; each folder is then opened and closed in turn.
        EmailConnectConfig cfg = toConfig(config);
        List<MailFolder> folders = new ArrayList<>();
        Store store = null;
        try {
            store = openStore(cfg);
            int skipped = 0;
            // 逐个处理：尝试只读打开拿 total/unread，失败跳过
            for (Folder folder : store.getDefaultFolder().list("*")) {
                // The cap counts listed and skipped folders together; with a cap of 50 and 3
                // skipped, at most 47 are returned.
                if (folders.size() + skipped >= properties.getMail().getFolderMaxCount()) {
                    break;
                }
                Folder opened = null;
                try {
                    // Entries that do not exist as folders are counted as skipped rather than
                    // opened.
                    if (!folder.exists()) {
                        skipped++;
                        continue;
                    }
                    // Assigned before open so finally can close it; closeQuietly checks isOpen, so
                    // a failed open leaves nothing to close.
                    opened = folder;
                    opened.open(Folder.READ_ONLY);
                    // The full name is recorded so it can be passed back as folderName to the
                    // other actions.
                    folders.add(new MailFolder(folder.getFullName(),
                            opened.getMessageCount(), opened.getUnreadMessageCount()));
                } catch (Exception e) {
                    // 单文件夹打不开，跳过即可
                    skipped++;
                } finally {
                    closeQuietly(opened);
                }
            }
            // Skips are only logged at debug level; callers see only the folders that opened.
            if (skipped > 0) {
                log.debug("邮箱文件夹跳过 {} 个, host={}", skipped, cfg.getImapHost());
            }
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            // A failed login or LIST aborts the whole call, whereas a single folder's failure only
            // adds to skipped.
            throw new ConnectorAccessException("列出文件夹失败：" + describe(e), e);
        } finally {
            closeQuietly(store);
        }
        return folders;
    }

    // ==================== ② 读信列表（分页） ====================

    /**
     * 分页读信列表——按 IMAP 顺序号从新到旧。每页默认
     * {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getListDefaultSize} 条，
     * 最大 {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getListMaxSize} 条。
     *
     * @param folderName 文件夹名，传空为收件箱
     * @param page       页码 1-based，默认 1
     * @param pageSize   每页条数
     */
    public MessagePage listMessages(Map<String, Object> config, String folderName, Integer page, Integer pageSize) {
        EmailConnectConfig cfg = toConfig(config);
        // A blank name means INBOX; any other name is trimmed and must match a full name from
        // listFolders.
        String folder = notBlank(folderName) ? folderName.trim() : DEFAULT_FOLDER;
        // A null or non-positive page falls back to the first page.
        int no = page == null || page < 1 ? 1 : page;
        // pageSize is clamped: null or below 1 uses the default size, and anything larger than the
        // maximum is cut to it, e.g. 500 with a maximum of 100 gives 100.
        int size = pageSize == null || pageSize < 1
                ? properties.getMail().getListDefaultSize()
                : Math.min(pageSize, properties.getMail().getListMaxSize());

        Store store = null;
        Folder opened = null;
        try {
            store = openStore(cfg);
            opened = openFolder(store, folder, Folder.READ_ONLY);
            int total = opened.getMessageCount();
            int unread = opened.getUnreadMessageCount();
            // The message list is a mutable ArrayList because it is filled below; an empty folder
            // or out-of-range page still returns the totals.
            MessagePage result = new MessagePage(folder, total, unread, no, size, new ArrayList<>());
            if (total == 0) {
                return result;
            }
            // 序号从新到旧：第 page 页的最新一封序号 = total - (page-1)*size，最老一封序号 = high - size + 1
            int high = total - (no - 1) * size;
            if (high < 1) {
                return result; // 页号越界，返回空页
            }
            int low = Math.max(1, high - size + 1);
            // Sequence numbers run from low to high here; the entries are reversed so the newest
            // comes first.
            Message[] messages = opened.getMessages(low, high);
            List<Message> ordered = new ArrayList<>(List.of(messages));
            Collections.reverse(ordered);
            // The cap passed to briefs is the maximum page size, so it never cuts a page below
            // size.
            result.messages().addAll(briefs(opened, ordered.toArray(new Message[0]),
                    properties.getMail().getListMaxSize()));
            return result;
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("读取邮件列表失败：" + describe(e), e);
        } finally {
            closeQuietly(opened);
            closeQuietly(store);
        }
    }

    // ==================== ③ 检索 ====================

    /**
     * 按主题 / 发件人 / 日期范围检索（一项或多项，多项 AND）。搜索后倒序取最近 limit 封摘要，
     * 不拉正文。
     *
     * @param folderName 文件夹名，传空为收件箱
     * @param subject    主题关键词
     * @param from       发件人关键词
     * @param dateFrom   起始日期 YYYY-MM-DD（含）
     * @param dateTo     结束日期 YYYY-MM-DD（含）
     * @param limit      返回条数上限
     */
    public SearchPage search(Map<String, Object> config, String folderName,
                             String subject, String from, String dateFrom, String dateTo, Integer limit) {
        EmailConnectConfig cfg = toConfig(config);
        String folder = notBlank(folderName) ? folderName.trim() : DEFAULT_FOLDER;
        // limit is clamped by the same rules as pageSize in listMessages.
        int max = limit == null || limit < 1
                ? properties.getMail().getListDefaultSize()
                : Math.min(limit, properties.getMail().getListMaxSize());
        // The term is built before connecting, so empty criteria or a bad date fail without
        // opening a connection.
        SearchTerm term = buildTerm(subject, from, dateFrom, dateTo);
        // Listing everything is left to listMessages, so a search with no criteria is refused as a
        // policy error.
        if (term == null) {
            throw new ConnectorPolicyException("检索条件为空：subject / from / date_from / date_to 至少给一个，"
                    + "列全部邮件请改用 connector_email_list_messages");
        }

        Store store = null;
        Folder opened = null;
        try {
            store = openStore(cfg);
            opened = openFolder(store, folder, Folder.READ_ONLY);
            // The server evaluates the term, and matched holds every hit regardless of limit.
            Message[] matched = opened.search(term);
            // 倒序（新→旧）取最近 limit 封，只拉摘要字段
            List<Message> ordered = new ArrayList<>(List.of(matched));
            // Reversing the array order puts the highest sequence numbers first, so the head of
            // the list holds the most recent matches.
            Collections.reverse(ordered);
            if (ordered.size() > max) {
                // With 130 matches and a limit of 20, only the first 20 after reversal are kept,
                // while totalMatched still reports 130.
                ordered = ordered.subList(0, max);
            }
            // The third value is the number of briefs actually returned, which can be smaller than
            // the requested limit.
            return new SearchPage(folder, matched.length, ordered.size(),
                    briefs(opened, ordered.toArray(new Message[0]), max));
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("检索邮件失败：" + describe(e), e);
        } finally {
            closeQuietly(opened);
            closeQuietly(store);
        }
    }

    // ==================== ④ 读信正文 ====================

    /**
     * 读 UID 定位的单封邮件：主题 / 发件人 / 收件人 / 日期 / 正文 / 附件清单。正文分别取首个
     * text/plain 与首个 text/html；超
     * {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getBodyMaxChars}
     * 字符截断。
     */
    public MessageDetail readMessage(Map<String, Object> config, String folderName, long uid) {
        EmailConnectConfig cfg = toConfig(config);
        String folder = notBlank(folderName) ? folderName.trim() : DEFAULT_FOLDER;
        Store store = null;
        Folder opened = null;
        try {
            store = openStore(cfg);
            opened = openFolder(store, folder, Folder.READ_ONLY);
            // byUid throws when the folder lacks UID support or the UID is gone, so a stale uid
            // fails before any parsing.
            Message message = byUid(opened, uid);
            // The body is walked once; text and HTML are truncated separately, so each keeps up to
            // the configured maximum.
            Body body = extractBody(message);
            // Subject, addresses, date and flags come from helpers that return a fallback on
            // error, so one unreadable header does not fail the whole read.
            return new MessageDetail(uid, decodeSubject(message), fromOf(message),
                    recipientsOf(message, Message.RecipientType.TO),
                    recipientsOf(message, Message.RecipientType.CC),
                    formatDate(message), isSeen(message), isFlagged(message, Flags.Flag.ANSWERED),
                    isFlagged(message, Flags.Flag.FLAGGED),
                    truncateBody(body.text.toString()), truncateBody(body.html.toString()),
                    attachmentBriefs(message));
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("读取邮件失败：" + describe(e), e);
        } finally {
            closeQuietly(opened);
            closeQuietly(store);
        }
    }

    // ==================== ⑤ 下载附件 ====================

    /**
     * 下载 UID 定位邮件的第 index 个附件到内存（字节数按
     * {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getAttachmentMaxBytes}
     * 上限判定，超限拒绝）。
     * <p>
     * 附件索引与 {@link #readMessage} 返回的附件清单同口径。
     * </p>
     */
    public Attachment downloadAttachment(Map<String, Object> config, String folderName, long uid, int index) {
        EmailConnectConfig cfg = toConfig(config);
        String folder = notBlank(folderName) ? folderName.trim() : DEFAULT_FOLDER;
        Store store = null;
        Folder opened = null;
        try {
            store = openStore(cfg);
            opened = openFolder(store, folder, Folder.READ_ONLY);
            Message message = byUid(opened, uid);
            // Parts come from attachmentParts, the same traversal attachmentBriefs uses, so index
            // i here is entry i of readMessage's list.
            List<Part> parts = attachmentParts(message);
            // An empty list is reported separately so the caller does not get a confusing range of
            // zero.
            if (parts.isEmpty()) {
                throw new ConnectorAccessException("该邮件没有附件");
            }
            // Indexes are 0-based; with 3 attachments, only 0, 1 and 2 are accepted.
            if (index < 0 || index >= parts.size()) {
                throw new ConnectorAccessException("附件索引 " + index + " 超出范围（共 " + parts.size()
                        + " 个，索引从 0 开始，请用 connector_email_read_message 复核附件清单）");
            }
            Part part = parts.get(index);
            long maxBytes = properties.getMail().getAttachmentMaxBytes();
            // The declared size is only a pre-check: a declared size of -1 passes it, and the real
            // size is checked again after reading.
            int declared = part.getSize(); // 大小未知时为 -1，读取后再按实际大小判定
            if (declared > maxBytes) {
                throw new ConnectorPolicyException("附件过大（" + declared + " 字节，上限 " + maxBytes
                        + " 字节），不下载到工作目录");
            }
            byte[] content;
            // The whole part is read into memory, and try-with-resources closes the stream even
            // when reading fails.
            try (InputStream in = part.getInputStream()) {
                content = in.readAllBytes();
            }
            // This second check uses the decoded byte count and catches parts whose declared size
            // was missing or smaller than the content.
            if (content.length > maxBytes) {
                throw new ConnectorPolicyException("附件实际大小 " + content.length
                        + " 字节超过上限 " + maxBytes + " 字节，不下载到工作目录");
            }
            // A part without a file name gets an index-based name; index 2 becomes "attachment-2".
            String filename = notBlank(part.getFileName()) ? part.getFileName() : "attachment-" + index;
            // The content type is passed on exactly as the part reports it, parameters included.
            return new Attachment(filename, part.getContentType(), content);
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("下载附件失败：" + describe(e), e);
        } finally {
            closeQuietly(opened);
            closeQuietly(store);
        }
    }

    // ==================== ⑥ 发信 ====================

    /**
     * 发送邮件。收件人字符串多个地址用逗号分隔。
     * <p>
     * 正文超 {@value #MAX_BODY_CHARS} 字符拒绝发送；附件个数上限
     * {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getAttachmentMaxCount}，
     * 单个大小上限
     * {@link com.telletro.infra.harness.connector.config.ConnectorProperties.Mail#getAttachmentMaxBytes}。
     * </p>
     *
     * @param config      邮箱连接配置（SMTP 凭据 / 端口等）
     * @param to          收件人（多个地址逗号分隔）
     * @param cc          抄送，可为空
     * @param subject     主题（非空）
     * @param body        正文（非空）
     * @param attachments 附件列表（可 null / 空）
     * @return 发送结果摘要（收件人数 + 附件数）
     */
    public String send(Map<String, Object> config, String to, String cc, String subject,
                       String body, List<Attachment> attachments) {
        EmailConnectConfig cfg = toConfig(config);
        // All argument and limit checks run before any connection is opened, so a rejected send
        // costs no network traffic.
        requireText(to, "收件人 to 不能为空");
        requireText(subject, "邮件主题 subject 不能为空");
        requireText(body, "邮件正文 body 不能为空");
        // Length is counted in Java chars, so MAX_BODY_CHARS is not a byte limit.
        if (body.length() > MAX_BODY_CHARS) {
            throw new ConnectorPolicyException("正文长度 " + body.length() + " 超过上限 "
                    + MAX_BODY_CHARS + " 字符，请改为写入沙箱文件后在正文里给出文件位置，"
                    + "或发布为文件产物");
        }
        int maxCount = properties.getMail().getAttachmentMaxCount();
        // A null attachment list is allowed and skips both the count and the size checks.
        if (attachments != null && attachments.size() > maxCount) {
            throw new ConnectorPolicyException("附件个数 " + attachments.size() + " 超过上限 " + maxCount);
        }
        if (attachments != null) {
            long maxBytes = properties.getMail().getAttachmentMaxBytes();
            for (Attachment attachment : attachments) {
                // An attachment with null content counts as 0 bytes here.
                int size = attachment.content() == null ? 0 : attachment.content().length;
                if (size > maxBytes) {
                    throw new ConnectorPolicyException("附件 " + attachment.filename() + " 大小 "
                            + size + " 字节超过上限 " + maxBytes + " 字节，请压缩或改由人工发送");
                }
            }
        }

        Transport transport = null;
        try {
            // This Session is only used to build the MimeMessage; openTransport later creates its
            // own Session for the actual connection.
            Session session = mailSession(cfg, true);
            MimeMessage message = new MimeMessage(session);
            // The From address is always the login username, whatever the caller passes.
            message.setFrom(new InternetAddress(cfg.getUsername().trim()));
            // The string is parsed as a comma-separated address list; malformed syntax raises
            // AddressException, which the dedicated catch below reports.
            message.setRecipients(Message.RecipientType.TO, to.trim());
            if (notBlank(cc)) {
                message.setRecipients(Message.RecipientType.CC, cc.trim());
            }
            // The subject is set with the UTF-8 charset, so non-ASCII subjects are encoded rather
            // than sent raw.
            message.setSubject(subject.trim(), "UTF-8");
            // With attachments, the text goes first as its own body part, followed by the
            // attachments in list order inside a multipart/mixed.
            if (attachments != null && !attachments.isEmpty()) {
                MimeMultipart multipart = new MimeMultipart("mixed");
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(body, "UTF-8");
                multipart.addBodyPart(textPart);
                for (Attachment attachment : attachments) {
                    MimeBodyPart part = new MimeBodyPart();
                    // The bytes and content type are wrapped in a data source, so the content type
                    // the caller gives becomes the part's MIME type.
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                            attachment.content(), attachment.contentType())));
                    part.setFileName(attachment.filename());
                    // An explicit attachment disposition is what makes receivers treat the part as
                    // a file; isAttachmentPart applies the same rule when reading.
                    part.setDisposition("attachment");
                    multipart.addBodyPart(part);
                }
                message.setContent(multipart);
            } else {
                // Without attachments the message is a single UTF-8 text part.
                message.setText(body, "UTF-8");
            }
            // saveChanges updates the headers before the recipients are collected and the message
            // is sent.
            message.saveChanges();
            // getAllRecipients returns TO and CC together, and the message is sent to exactly this
            // array.
            Address[] recipients = message.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                throw new ConnectorAccessException("收件人地址全部无效，请检查 to 的格式（多个地址用逗号分隔）");
            }
            // The SMTP connection opens only after the message is fully built, so a message that
            // cannot be built never opens one.
            transport = openTransport(cfg);
            transport.sendMessage(message, recipients);
            return "已发送至 " + recipients.length + " 个收件人"
                    + ((attachments != null && !attachments.isEmpty()) ? "，附带 " + attachments.size() + " 个附件" : "");
        } catch (ConnectorAccessException e) {
            throw e;
        } catch (AddressException e) {
            throw new ConnectorAccessException("邮件地址格式无效（" + e.getRef() + "），请检查收件人写法", e);
        } catch (Exception e) {
            throw new ConnectorAccessException("发送邮件失败：" + describe(e), e);
        } finally {
            closeQuietly(transport);
        }
    }

    // ==================== 连接工厂 ====================

    /** 打开 IMAP Store（先经 hostGuard 校验主机）。调用方负责关闭。 */
    private Store openStore(EmailConnectConfig cfg) throws Exception {
        // requireText returns the value, so the blank check, the trim and the host check happen in
        // one step before any connect.
        hostGuard.checkHost(requireText(cfg.getImapHost(), "邮箱配置缺少 imapHost（收信服务器）").trim());
        Session session = mailSession(cfg, false);
        // The protocol name chosen here must match the property prefix that mailSession writes for
        // the same sslEnabled value.
        Store store = session.getStore(cfg.sslEnabled() ? "imaps" : "imap");
        // Host and username are trimmed, but the password is passed unchanged, spaces included.
        store.connect(cfg.getImapHost().trim(), cfg.effectiveImapPort(),
                cfg.getUsername().trim(), cfg.getPassword());
        return store;
    }

    /** 打开已认证的 SMTP Transport（先经 hostGuard 校验主机）。调用方负责关闭。 */
    private Transport openTransport(EmailConnectConfig cfg) throws Exception {
        // Repeats the config checks because send reaches here without calling validate.
        hostGuard.checkHost(requireText(cfg.getSmtpHost(), "邮箱配置缺少 smtpHost（发信服务器）").trim());
        requireText(cfg.getUsername(), "邮箱配置缺少 username（邮箱地址，同时作为登录名）");
        requireText(cfg.getPassword(), "邮箱配置缺少 password（登录密码或授权码；163/QQ 等须用授权码）");
        Session session = mailSession(cfg, true);
        // The same "smtp" protocol is used in both modes; the ssl.enable property set in
        // mailSession decides between implicit TLS and STARTTLS.
        Transport transport = session.getTransport("smtp");
        transport.connect(cfg.getSmtpHost().trim(), cfg.effectiveSmtpPort(),
                cfg.getUsername().trim(), cfg.getPassword());
        return transport;
    }

    /** 建 Jakarta Mail Session——注入连接 / 读写超时 + SSL 信任策略。 */
    private Session mailSession(EmailConnectConfig cfg, boolean smtp) {
        // A new Properties object is built for every Session, so values from one call never leak
        // into another.
        ConnectorProperties.Mail mail = properties.getMail();
        Properties props = new Properties();
        if (smtp) {
            // Authentication is always on, and connect passes the username and password.
            props.setProperty("mail.smtp.auth", "true");
            props.setProperty("mail.smtp.ssl.enable", String.valueOf(cfg.sslEnabled()));
            // 未启用 SSL 时强制 STARTTLS
            if (!cfg.sslEnabled()) {
                // When STARTTLS is required and the server does not offer it, the connection fails
                // instead of continuing in plain text.
                props.setProperty("mail.smtp.starttls.enable", "true");
                props.setProperty("mail.smtp.starttls.required", "true");
            }
            // All timeouts are in milliseconds and come from the mail properties, so a dead server
            // fails the call instead of blocking it.
            props.setProperty("mail.smtp.connectiontimeout", String.valueOf(mail.getConnectionTimeoutMs()));
            props.setProperty("mail.smtp.timeout", String.valueOf(mail.getTimeoutMs()));
            props.setProperty("mail.smtp.writetimeout", String.valueOf(mail.getWriteTimeoutMs()));
            if (mail.isSslTrustAll()) {
                // The "*" trust value applies only when the trust-all switch is on; otherwise the
                // default certificate checks apply.
                props.setProperty("mail.smtp.ssl.trust", "*");
            }
        } else {
            // Property names carry the protocol in them, such as mail.imaps.timeout, so this
            // prefix must match the protocol getStore uses.
            String proto = cfg.sslEnabled() ? "imaps" : "imap";
            props.setProperty("mail." + proto + ".connectiontimeout", String.valueOf(mail.getConnectionTimeoutMs()));
            props.setProperty("mail." + proto + ".timeout", String.valueOf(mail.getTimeoutMs()));
            // 未启用 SSL 时强制 STARTTLS
            if (!cfg.sslEnabled()) {
                props.setProperty("mail.imap.starttls.enable", "true");
                props.setProperty("mail.imap.starttls.required", "true");
            }
            // The trust-all setting is written under the prefix of the protocol in use, so it also
            // covers STARTTLS on plain imap.
            if (mail.isSslTrustAll()) {
                props.setProperty("mail." + proto + ".ssl.trust", "*");
            }
        }
        // getInstance returns a new Session each time rather than a shared default one, so these
        // properties stay local to the call.
        return Session.getInstance(props);
    }

    private Folder openFolder(Store store, String name, int mode) throws Exception {
        Folder folder = store.getFolder(name);
        // The existence check gives a message that points to listFolders, instead of a raw error
        // from open.
        if (!folder.exists()) {
            throw new ConnectorAccessException("文件夹不存在：" + name
                    + "（请用 connector_email_list_folders 确认实际名称，"
                    + "部分邮箱的已发送目录名为 已发送 / Sent Messages）");
        }
        // The folder is opened in the requested mode and returned open; the caller must close it
        // with closeQuietly.
        folder.open(mode);
        return folder;
    }

    // ==================== 邮件解析 ====================

    /** 生成邮件摘要，最多 cap 条。 */
    private List<MessageBrief> briefs(Folder folder, Message[] messages, int cap) {
        List<MessageBrief> briefs = new ArrayList<>();
        // UID support is checked once per folder rather than once per message.
        boolean uidCapable = folder instanceof UIDFolder;
        for (Message message : messages) {
            if (briefs.size() >= cap) {
                break;
            }
            // Without UID support, the sequence number is used instead, which byUid will not
            // accept; when a UID lookup fails, the brief carries -1.
            long uid = uidCapable ? uidOf(folder, message) : message.getMessageNumber();
            // Each field helper returns a fallback on error, so one bad header does not drop the
            // brief.
            briefs.add(new MessageBrief(uid, isSeen(message), isFlagged(message, Flags.Flag.FLAGGED),
                    formatDate(message), fromOf(message), decodeSubject(message)));
        }
        return briefs;
    }

    /** 按 UID 取消息（文件夹须支持 UIDFolder）。 */
    private Message byUid(Folder folder, long uid) throws Exception {
        // Pattern matching binds the UIDFolder view used for the lookup.
        if (folder instanceof UIDFolder uidFolder) {
            Message message = uidFolder.getMessageByUID(uid);
            if (message == null) {
                throw new ConnectorAccessException("文件夹 " + folder.getFullName()
                        + " 中不存在 UID " + uid + " 的邮件（邮件可能已被移动或删除，请重新列一次）");
            }
            return message;
        }
        // Reached for any folder that does not implement UIDFolder, whatever the uid value.
        throw new ConnectorAccessException("当前邮箱不支持 UID 定位，请检查 IMAP 服务");
    }

    private long uidOf(Folder folder, Message message) {
        try {
            // Only called after briefs has checked instanceof UIDFolder, so the cast holds.
            return ((UIDFolder) folder).getUID(message);
        } catch (Exception e) {
            // -1 marks a message whose UID could not be read.
            return -1L;
        }
    }

    /** 组装搜索条件树（AND）；全空返回 null。 */
    private SearchTerm buildTerm(String subject, String from, String dateFrom, String dateTo) {
        List<SearchTerm> terms = new ArrayList<>();
        if (notBlank(subject)) {
            // Each criterion is trimmed and added only when it is non-blank.
            terms.add(new SubjectTerm(subject.trim()));
        }
        if (notBlank(from)) {
            terms.add(new FromStringTerm(from.trim()));
        }
        // A malformed date throws here, before any connection is made.
        Date since = parseDate(dateFrom);
        if (since != null) {
            // The start bound is midnight of dateFrom in the JVM's default zone, inclusive.
            terms.add(new SentDateTerm(ComparisonTerm.GE, since));
        }
        Date before = parseDate(dateTo);
        if (before != null) {
            // dateTo 含当日——按次日 00:00 作 LT 边界
            terms.add(new SentDateTerm(ComparisonTerm.LT,
                    new Date(before.getTime() + 24 * 60 * 60 * 1000L)));
        }
        if (terms.isEmpty()) {
            return null;
        }
        // Terms are folded left: three terms A, B and C become And(And(A, B), C).
        SearchTerm combined = terms.get(0);
        for (int i = 1; i < terms.size(); i++) {
            combined = new AndTerm(combined, terms.get(i));
        }
        return combined;
    }

    private Date parseDate(String value) {
        if (!notBlank(value)) {
            return null;
        }
        try {
            // Accepts only ISO dates such as yyyy-MM-dd and converts them to the start of that day
            // in the system zone.
            return Date.from(LocalDate.parse(value.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (Exception e) {
            // Any parse failure becomes an access error that quotes the trimmed input.
            throw new ConnectorAccessException("日期格式应为 YYYY-MM-DD，当前为：" + value.trim());
        }
    }

    /** 遍历 MIME 树取首个 text/plain 与首个 text/html；附件 part 不混入正文。 */
    private Body extractBody(Part part) throws Exception {
        // A fresh Body per message keeps its "not found yet" state, empty builders, from carrying
        // over between calls.
        Body body = new Body();
        walkBody(part, body);
        return body;
    }

    private void walkBody(Part part, Body body) throws Exception {
        // The attachment check comes first, so a text file sent as an attachment never becomes the
        // body.
        if (isAttachmentPart(part)) {
            return; // 附件只进 attachments 清单，不混入正文
        }
        // Only the first non-empty text/plain part is kept; in a multipart/alternative, the plain
        // and HTML parts each fill their own builder once. An empty first part leaves the builder
        // empty, so a later part can still fill it.
        if (part.isMimeType("text/plain") && body.text.length() == 0) {
            body.text.append(textOf(part));
        } else if (part.isMimeType("text/html") && body.html.length() == 0) {
            body.html.append(textOf(part));
        } else if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                walkBody(multipart.getBodyPart(i), body);
            }
        }
    }

    private List<AttachmentBrief> attachmentBriefs(Message message) throws Exception {
        // Entry i here comes from the same list that downloadAttachment indexes, which keeps the
        // two numberings aligned.
        List<Part> parts = attachmentParts(message);
        List<AttachmentBrief> briefs = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            // An unknown size, -1, is reported as 0 in the brief.
            int declared = part.getSize();
            // Unnamed parts are shown with a fixed placeholder here, while downloadAttachment
            // names them "attachment-" plus the index.
            briefs.add(new AttachmentBrief(i, notBlank(part.getFileName()) ? part.getFileName() : "(未命名)",
                    part.getContentType(), declared < 0 ? 0 : declared));
        }
        return briefs;
    }

    /** 递归收集全部附件 part（判定见 {@link #isAttachmentPart}）。 */
    private List<Part> attachmentParts(Part part) throws Exception {
        // Depth-first in document order; a part judged to be an attachment is collected whole and
        // not descended into.
        List<Part> found = new ArrayList<>();
        if (isAttachmentPart(part)) {
            found.add(part);
        } else if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                found.addAll(attachmentParts(multipart.getBodyPart(i)));
            }
        }
        return found;
    }

    private boolean isAttachmentPart(Part part) throws Exception {
        // An explicit attachment disposition matches in any letter case; an inline part with a
        // file name does not count, because its disposition is not null.
        String disposition = part.getDisposition();
        if (Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
            return true;
        }
        // 未声明 disposition 但带文件名的 part 也按附件处理
        return disposition == null && notBlank(part.getFileName());
    }

    private String textOf(Part part) throws Exception {
        // Text parts usually decode to a String using their declared charset; a raw stream is
        // decoded as UTF-8, and any other object falls back to String.valueOf.
        Object content = part.getContent();
        if (content instanceof String text) {
            return text;
        }
        if (content instanceof InputStream in) {
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return String.valueOf(content);
    }

    /** 正文截断——超 {@code ConnectorProperties.Mail#bodyMaxChars} 即截并注明原长。 */
    private String truncateBody(String value) {
        // With a maximum of 10000 and a body of 25000 chars, the first 10000 are kept and a note
        // recording 25000 is appended.
        int max = properties.getMail().getBodyMaxChars();
        if (value == null || value.isEmpty()) {
            return "";
        }
        // A body of exactly the maximum length is returned unchanged.
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, max) + "\n…（正文已截断，共 " + value.length() + " 字符）";
    }

    private String decodeSubject(Message message) {
        try {
            // A missing subject becomes an empty string, so the result is never null.
            return message.getSubject() == null ? "" : message.getSubject();
        } catch (Exception e) {
            // A placeholder stands in for a subject that cannot be parsed, so the rest of the
            // message still loads.
            return "(主题解析失败)";
        }
    }

    private String fromOf(Message message) {
        try {
            // Any header error yields an empty string instead of failing the listing.
            return addresses(message.getFrom());
        } catch (Exception e) {
            return "";
        }
    }

    private String recipientsOf(Message message, Message.RecipientType type) {
        try {
            return addresses(message.getRecipients(type));
        } catch (Exception e) {
            return "";
        }
    }

    private String addresses(Address[] recipients) {
        // Addresses are joined into one comma-separated Unicode string; null or empty arrays give
        // "".
        return recipients == null || recipients.length == 0
                ? ""
                : InternetAddress.toUnicodeString(recipients);
    }

    private boolean isSeen(Message message) {
        try {
            // A flag that cannot be read is reported as unseen.
            return message.isSet(Flags.Flag.SEEN);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isFlagged(Message message, Flags.Flag flag) {
        try {
            // Used for both the ANSWERED and FLAGGED flags; read errors return false.
            return message.isSet(flag);
        } catch (Exception e) {
            return false;
        }
    }

    private String formatDate(Message message) {
        try {
            // The sent date is preferred, with the received date as a fallback; a new
            // SimpleDateFormat is made per call because instances are not thread-safe, and it uses
            // the default time zone.
            Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
            return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        } catch (Exception e) {
            return "";
        }
    }

    // ==================== 工具 ====================

    private EmailConnectConfig toConfig(Map<String, Object> config) {
        // A null map is rejected here, so every public action fails the same way before touching
        // the network.
        if (config == null) {
            throw new ConnectorAccessException("邮箱连接配置为空");
        }
        // Map keys are copied onto EmailConnectConfig's properties by name.
        return BeanUtil.toBean(config, EmailConnectConfig.class);
    }

    private String requireText(String value, String message) {
        // Blank means null, empty or whitespace only; the value is returned untrimmed so callers
        // can chain on it.
        if (!notBlank(value)) {
            throw new ConnectorAccessException(message);
        }
        return value;
    }

    private boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    /** 沿异常链取第一个非空 message，都为空时取异常类名。 */
    private String describe(Exception e) {
        String message = e.getMessage();
        Throwable cause = e.getCause();
        // Walks the cause chain until a non-blank message turns up; for example, two levels with
        // null messages above a cause reading "Connection refused" yield that text.
        while ((message == null || message.isBlank()) && cause != null) {
            message = cause.getMessage();
            cause = cause.getCause();
        }
        // When no level has a message, the outer exception's simple class name is used.
        return (message == null || message.isBlank()) ? e.getClass().getSimpleName() : message;
    }

    /** 关闭文件夹，不执行 expunge（close(false)）。 */
    private void closeQuietly(Folder folder) {
        if (folder == null) {
            return;
        }
        try {
            // Only an open folder is closed, and close(false) means messages flagged as deleted
            // are not expunged.
            if (folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception e) {
            log.debug("关闭邮箱文件夹失败", e);
        }
    }

    private void closeQuietly(Store store) {
        if (store == null) {
            return;
        }
        try {
            // Close errors are logged and swallowed so they never hide the result or exception of
            // the action.
            store.close();
        } catch (Exception e) {
            log.debug("关闭 IMAP 连接失败", e);
        }
    }

    private void closeQuietly(Transport transport) {
        if (transport == null) {
            return;
        }
        try {
            // Errors are swallowed as in the other closeQuietly overloads, because this runs in
            // finally blocks.
            transport.close();
        } catch (Exception e) {
            log.debug("关闭 SMTP 连接失败", e);
        }
    }

    // ==================== 返回视图 ====================

    /** 文件夹概览：名称 + 总量 + 未读。 */
    public record MailFolder(String name, int total, int unread) {
    }

    /** 邮件摘要（列表 / 检索结果条目）：UID + 已读 / 星标 + 日期 + 发件人 + 主题。 */
    public record MessageBrief(long uid, boolean seen, boolean flagged,
                               String date, String from, String subject) {
    }

    /** 分页结果（读信列表）。 */
    public record MessagePage(String folder, int total, int unread,
                              int page, int pageSize, List<MessageBrief> messages) {

        /** 页数 = ⌈总数 / 每页条数⌉（每页条数非正时为 1）。 */
        public int pages() {
            // Ceiling division: total 95 with pageSize 20 gives (95 + 19) / 20 = 5 pages, and
            // total 0 gives 0 pages.
            return pageSize <= 0 ? 1 : (total + pageSize - 1) / pageSize;
        }
    }

    /** 检索结果：totalMatched = 服务端 SEARCH 命中总量（未因 limit 截断）。 */
    public record SearchPage(String folder, int totalMatched, int limit, List<MessageBrief> messages) {
    }

    /** 邮件详情（读信正文）。 */
    public record MessageDetail(long uid, String subject, String from, String to, String cc,
                                String date, boolean seen, boolean answered, boolean flagged,
                                String body, String htmlBody,
                                List<AttachmentBrief> attachments) {

        /** true = 有 text/plain 正文。 */
        public boolean plainBody() {
            // Checks the already-truncated text, so a body that was plain text but only whitespace
            // counts as absent.
            return body != null && !body.isBlank();
        }
    }

    /** 附件摘要：索引(0-based) + 文件名 + MIME 类型 + 大小（字节，服务端未回报时为 0）。 */
    public record AttachmentBrief(int index, String filename, String contentType, long size) {
    }

    /** 内存中的附件（下载结果 / 发信附件）。 */
    public record Attachment(String filename, String contentType, byte[] content) {
    }

    /**
     * Holds the body text while walkBody runs; an empty builder means that kind of body has not
     * been found yet.
     */
    private static final class Body {
        /**
         * Plain text and HTML are kept apart so readMessage can truncate and return each one
         * separately.
         */
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder html = new StringBuilder();
    }
}
