/*
 * Exposes an email connector to the copilot as six tools: list folders, list messages by page,
 * read one message, search by subject, sender or date, save an attachment into the session
 * workspace, and send mail. Every tool follows the same path: build an args map, resolve the
 * connector for this context, require an EMAIL adapter, call one adapter method, render the result
 * as plain text, then audit the outcome and return success. Any exception along the way goes to
 * fail with the same args, whitelist and start time. The UIDs and attachment indexes shown by
 * list, search and read are what the later read, download and send steps take as input.
 */
package com.telletro.infra.harness.connector.tool;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.adapter.EmailConnectorAdapter;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;
import com.telletro.infra.harness.connector.service.IConnectorService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 邮箱连接器工具：列出文件夹、列出 / 读取 / 搜索邮件、下载附件，以及需用户确认的发信（HITL）。
 * <p>与其它外部系统共用顶层分类 category=connector。
 */
@Slf4j
@CopilotToolProvider(category = "connector", categoryLabel = "外部系统连接", trust = "external")
public class CopilotConnectorEmailToolProvider extends CopilotConnectorToolBase {

    /**
     * Subdirectory of the session workspace that every downloaded attachment is saved under; names
     * inside it are prefixed with uid and index, so attachments from different messages rarely
     * share a name.
     */
    private static final String ATTACHMENT_DIR = "attachments";

    /**
     * One whitelist per tool, handed to both audit and fail for that tool; keep each list in step
     * with the keys the matching method puts into its argsOf map.
     */
    private static final String[] FOLDER_ARG_WHITELIST = {"connector_id"};
    private static final String[] LIST_ARG_WHITELIST = {"connector_id", "folder", "page", "page_size"};
    private static final String[] READ_ARG_WHITELIST = {"connector_id", "folder", "uid"};
    private static final String[] SEARCH_ARG_WHITELIST = {"connector_id", "folder", "query", "from", "date_from", "date_to", "limit"};
    private static final String[] ATTACH_ARG_WHITELIST = {"connector_id", "folder", "uid", "attachment_index"};
    private static final String[] SEND_ARG_WHITELIST = {"connector_id", "to", "cc", "subject", "body", "attachments"};

    // ═════════════════════════ 收件 ═════════════════════════

    /** 列出文件夹。各服务商的已发送目录名不统一，传 folder 前应先用本工具确认真实名称。 */
    @CopilotTool(
            displayName = "列出邮件文件夹",
            description = "列出邮箱连接器里的文件夹（目录名、邮件总数、未读数）。\n" +
                    "收件箱一般写作 INBOX；各家服务商的中文目录名不统一（已发送 / Sent / Sent Messages），\n" +
                    "要把 folder 传给其它邮箱工具前，先调本工具确认真实名称。\n" +
                    "单次列出的目录数有服务端上限，超大邮箱请直接用确切的目录名。\n\n" +
                    "示例：connector_email_list_folders({ connector_id: \"mail_work\" })")
    public ToolCallResult connector_email_list_folders(CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "邮箱连接器编码（来自 connector_list）") String connectorId) {
        // toolName and start are captured before any work, so the success audit and fail report
        // the same name and an elapsed time that covers connector resolution and the adapter call.
        final String toolName = "connector_email_list_folders";
        final long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId);
        // Declared null outside the try so fail can still be called when resolveForUse itself
        // throws; in that case fail receives null instead of a resolved connector.
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            EmailConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.EMAIL, EmailConnectorAdapter.class);
            List<EmailConnectorAdapter.MailFolder> folders = adapter.listFolders(resolved.config());
            String text = renderFolders(folders);
            // The outcome summary is just the folder count, e.g. 7 folders give "7 个文件夹", and the
            // byte figure measures the rendered text, not raw server data.
            audit(resolved, toolName, args, FOLDER_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(folders.size() + " 个文件夹",
                            folders.size(), bytesOf(text), System.currentTimeMillis() - start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, FOLDER_ARG_WHITELIST, e, start, ctx);
        }
    }

    /** 按页列出邮件摘要。UID 是后续读取与下载附件的凭据，必须原样保留给 LLM。 */
    @CopilotTool(
            displayName = "列出邮件",
            description = "按页列出邮箱某文件夹的邮件摘要（UID / 日期 / 发件人 / 主题 / 已读标记），最新在前。\n" +
                    "UID 是后续读取与下载附件的唯一凭据，务必原样保留（它不是列表序号，且删除邮件后可能不再存在）。\n" +
                    "要找特定邮件请用 connector_email_search，翻页找效率低且容易漏。\n\n" +
                    "示例：connector_email_list_messages({ connector_id: \"mail_work\" })\n" +
                    "     connector_email_list_messages({ connector_id: \"mail_work\", folder: \"已发送\", page: 2, page_size: 10 })")
    public ToolCallResult connector_email_list_messages(CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "邮箱连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "folder", value = "文件夹名称（可选，默认 INBOX；确切名称见 connector_email_list_folders）", required = false) String folder,
            @ToolParam(name = "page", value = "页码，从 1 开始（可选，默认 1）", required = false) Integer page,
            @ToolParam(name = "page_size", value = "每页条数（可选，默认 20，上限由服务端配置）", required = false) Integer pageSize,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        final String toolName = "connector_email_list_messages";
        final long start = System.currentTimeMillis();
        // Optional arguments go in as given, possibly null; this method applies no defaults
        // itself, which is why the header below is built from the page the adapter returns rather
        // than from these arguments.
        Map<String, Object> args = argsOf(connectorId, "folder", folder, "page", page, "page_size", pageSize);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            EmailConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.EMAIL, EmailConnectorAdapter.class);
            EmailConnectorAdapter.MessagePage result = adapter.listMessages(resolved.config(), folder, page, pageSize);
            // Example: folder INBOX, total 45, unread 3, page 2 of 3, page size 20 yields "INBOX：共
            // 45 封，未读 3 封，第 2/3 页（每页 20 封，最新在前）"; the same header is reused as the audit summary.
            String header = result.folder() + "：共 " + result.total() + " 封，未读 " + result.unread()
                    + " 封，第 " + result.page() + "/" + result.pages() + " 页（每页 "
                    + result.pageSize() + " 封，最新在前）";
            String text = renderBriefs(header, result.messages());
            audit(resolved, toolName, args, LIST_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(header, result.messages().size(),
                            bytesOf(text), System.currentTimeMillis() - start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, LIST_ARG_WHITELIST, e, start, ctx);
        }
    }

    /** 读单封正文：优先纯文本，没有时给 HTML 源码，并附附件清单。 */
    @CopilotTool(
            displayName = "读取邮件正文",
            description = "读取单封邮件：信封（发件人 / 收件人 / 抄送 / 日期）、正文与附件清单。\n" +
                    "正文优先给纯文本，没有纯文本部分时给 HTML 源码；超长正文会被服务端截断。\n" +
                    "附件清单里的编号就是 connector_email_download_attachment 的 attachment_index（从 0 开始）。\n" +
                    "本工具只读邮件正文，不会把附件内容带进上下文。\n\n" +
                    "示例：connector_email_read_message({ connector_id: \"mail_work\", uid: 1023 })")
    public ToolCallResult connector_email_read_message(CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "邮箱连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "uid", value = "邮件 UID（来自 connector_email_list_messages 或 search）") Long uid,
            @ToolParam(name = "folder", value = "文件夹名称（可选，默认 INBOX）", required = false) String folder,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        final String toolName = "connector_email_read_message";
        final long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "folder", folder, "uid", uid);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            // Checked after resolveForUse has assigned resolved, so a missing or non-positive uid
            // is reported through fail with the connector already known, and such a uid never
            // reaches the adapter.
            requireUid(uid);
            EmailConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.EMAIL, EmailConnectorAdapter.class);
            EmailConnectorAdapter.MessageDetail detail = adapter.readMessage(resolved.config(), folder, uid);
            String text = renderDetail(detail);
            // The character count uses the same body renderDetail shows: plain text when plainBody
            // is true, otherwise the HTML source, which counts 0 if empty; e.g. a 1200-character
            // text body with 2 attachments gives "UID 1023，正文 1200 字符，附件 2 个".
            audit(resolved, toolName, args, READ_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok("UID " + uid + "，正文 "
                                    + (detail.plainBody() ? detail.body() : detail.htmlBody()).length()
                                    + " 字符，附件 " + detail.attachments().size() + " 个",
                            detail.attachments().isEmpty() ? 0 : detail.attachments().size(),
                            bytesOf(text), System.currentTimeMillis() - start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, READ_ARG_WHITELIST, e, start, ctx);
        }
    }

    /** 按主题 / 发件人 / 日期检索，不扫正文。 */
    @CopilotTool(
            displayName = "搜索邮件",
            description = "在邮箱中检索邮件：按主题关键词、发件人、日期范围（含首尾两天）过滤，结果最新在前。\n" +
                    "query 只匹配【主题】，不检索正文 —— 需要看内容请对命中的 UID 逐个 connector_email_read_message。\n" +
                    "至少要给一个条件（query / from / date_from / date_to），列全部邮件请用 list_messages。\n" +
                    "folder 默认 INBOX；查自己发过的邮件记得改成已发送目录。\n\n" +
                    "示例：connector_email_search({ connector_id: \"mail_work\", query: \"验收\", date_from: \"2026-09-01\" })\n" +
                    "     connector_email_search({ connector_id: \"mail_work\", from: \"zhangsan@example.com\", folder: \"已发送\" })")
    public ToolCallResult connector_email_search(CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "邮箱连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "query", value = "主题关键词（匹配主题，不匹配正文）", required = false) String query,
            @ToolParam(name = "from", value = "发件人地址或姓名关键词", required = false) String from,
            @ToolParam(name = "date_from", value = "起始日期，格式 YYYY-MM-DD", required = false) String dateFrom,
            @ToolParam(name = "date_to", value = "结束日期，格式 YYYY-MM-DD（含当天）", required = false) String dateTo,
            @ToolParam(name = "folder", value = "文件夹名称（可选，默认 INBOX）", required = false) String folder,
            @ToolParam(name = "limit", value = "最多返回条数（可选，默认 20，上限由服务端配置）", required = false) Integer limit,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        final String toolName = "connector_email_search";
        final long start = System.currentTimeMillis();
        // All filters pass through unchanged; the rule that at least one of query, from, date_from
        // or date_to is given is not checked in this method.
        Map<String, Object> args = argsOf(connectorId, "folder", folder, "query", query,
                "from", from, "date_from", dateFrom, "date_to", dateTo, "limit", limit);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            EmailConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.EMAIL, EmailConnectorAdapter.class);
            EmailConnectorAdapter.SearchPage result = adapter.search(resolved.config(), folder,
                    query, from, dateFrom, dateTo, limit);
            // totalMatched can exceed the number returned when limit cuts the list, e.g. 58
            // matches with limit 20 gives "命中 58 封，返回前 20 封"; here the header goes through
            // summaryOf before auditing, while list_messages audits its header as is.
            String header = "在 " + result.folder() + " 中命中 " + result.totalMatched()
                    + " 封，返回前 " + result.messages().size() + " 封（按主题 / 发件人 / 日期检索，最新在前）";
            String text = renderBriefs(header, result.messages());
            audit(resolved, toolName, args, SEARCH_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(summaryOf(header), result.messages().size(),
                            bytesOf(text), System.currentTimeMillis() - start), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, SEARCH_ARG_WHITELIST, e, start, ctx);
        }
    }

    // ═════════════════════════ 附件落盘 ═════════════════════════

    /**
     * 下载附件到【当前会话沙箱工作目录】，返回落盘后的路径。
     * 保存位置由服务端固定，不接受路径参数；文件名来自外部邮件，落盘前先净化。
     */
    @CopilotTool(
            displayName = "下载邮件附件",
            description = "下载邮件附件到【当前会话的沙箱工作目录】，返回落盘后的绝对路径、类型与大小。\n" +
                    "先用 connector_email_read_message 看清附件编号（attachment_index 从 0 开始），否则只能盲猜。\n" +
                    "保存位置由服务端固定，不接受路径参数；文件名取自邮件但已净化，重名会被覆盖。\n" +
                    "拿到路径后：文本类附件用 read_file 查看，需要交给用户则用 publish_file_artifact 发布。\n" +
                    "附件过大会被安全策略直接拒绝。\n\n" +
                    "示例：connector_email_download_attachment({ connector_id: \"mail_work\", uid: 1023, attachment_index: 0 })")
    public ToolCallResult connector_email_download_attachment(CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "邮箱连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "uid", value = "邮件 UID（来自 connector_email_list_messages 或 search）") Long uid,
            @ToolParam(name = "attachment_index", value = "附件编号，从 0 开始（见 connector_email_read_message 的附件清单）") Integer attachmentIndex,
            @ToolParam(name = "folder", value = "文件夹名称（可选，默认 INBOX）", required = false) String folder,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        final String toolName = "connector_email_download_attachment";
        final long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "folder", folder, "uid", uid, "attachment_index", attachmentIndex);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            requireUid(uid);
            // The index is checked before the adapter call, so a null or negative value never
            // reaches the mail server; an index past the last attachment is not checked in this
            // method.
            if (attachmentIndex == null || attachmentIndex < 0) {
                throw new ConnectorAccessException("attachment_index 不能为空且不能为负（附件编号从 0 开始，" +
                        "见 connector_email_read_message 的附件清单）");
            }
            EmailConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.EMAIL, EmailConnectorAdapter.class);
            EmailConnectorAdapter.Attachment attachment = adapter.downloadAttachment(
                    resolved.config(), folder, uid, attachmentIndex);
            // Elapsed time is taken before the file is written, so the audited cost covers
            // fetching the attachment but not the workspace write.
            long cost = System.currentTimeMillis() - start;
            // A null content array counts as 0 bytes, both in the audit and in the text returned
            // to the model.
            int bytes = attachment.content() == null ? 0 : attachment.content().length;
            String text = writeAttachmentToWorkspace(ctx, uid, attachmentIndex, attachment);
            // The outcome count is fixed at 1 because one call handles exactly one attachment.
            audit(resolved, toolName, args, ATTACH_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok("附件 " + attachment.filename()
                                    + " 落工作目录，" + bytes + " 字节", 1, (long) bytes, cost),
                    ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, ATTACH_ARG_WHITELIST, e, start, ctx);
        }
    }

    // ═════════════════════════ 发信：HITL ═════════════════════════

    /** 发信不可撤回，hitl=true：用户确认后才真正执行。 */
    @CopilotTool(
            displayName = "发送邮件",
            description = "通过邮箱连接器发送邮件（纯文本正文，多个收件人用英文逗号分隔）。\n" +
                    "属于对外写操作且发出后不可撤回：调用前会推送确认卡展示收件人、抄送、主题与正文，用户确认后才真正发出。\n" +
                    "正文写要点即可，长内容建议先 write_file 写进沙箱再作为附件发送；附件总大小与个数都有上限。\n" +
                    "提交前请把收件人地址与主题向用户复述一遍 —— 地址写对是人判断的，不是模型判断的。\n\n" +
                    "示例：connector_email_send({ connector_id: \"mail_work\", to: \"zhangsan@example.com\", subject: \"周会纪要\", body: \"结论见附件。\", attachments: \"/workspace/xxx/attachments/1023-0-report.pdf\" })",
            hitl = true, riskLevel = "high")
    public ToolCallResult connector_email_send(CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "邮箱连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "to", value = "收件人邮箱地址，多个用英文逗号分隔") String to,
            @ToolParam(name = "subject", value = "邮件主题") String subject,
            @ToolParam(name = "body", value = "邮件正文（纯文本）") String body,
            @ToolParam(name = "cc", value = "抄送地址，多个用英文逗号分隔（可选）", required = false) String cc,
            @ToolParam(name = "attachments", value = "附件文件路径，必须是当前会话沙箱工作目录内的路径，多个用英文逗号分隔（可选）", required = false) String attachments,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        final String toolName = "connector_email_send";
        final long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "to", to, "cc", cc, "subject", subject,
                "body", body, "attachments", attachments);
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            EmailConnectorAdapter adapter = requireAdapter(resolved, ConnectorType.EMAIL, EmailConnectorAdapter.class);
            // 附件从会话沙箱工作目录读取
            List<EmailConnectorAdapter.Attachment> files = loadAttachments(ctx, attachments);
            String receipt = adapter.send(resolved.config(), to, cc, subject, body, files);
            long cost = System.currentTimeMillis() - start;
            // The audit records the attachment count and the size of the body text only;
            // attachment bytes are not part of the byte figure.
            audit(resolved, toolName, args, SEND_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(receipt, files.size(),
                            bytesOf(body), cost), ctx);
            // The adapter's receipt is returned with the elapsed time appended, e.g. a send taking
            // 850 ms ends with "（耗时 850 ms）".
            return ToolCallResult.success(receipt + "（耗时 " + cost + " ms）");
        } catch (Exception e) {
            return fail(resolved, toolName, args, SEND_ARG_WHITELIST, e, start, ctx);
        }
    }

    // ═════════════════════════ 内部渲染 ═════════════════════════

    private String writeAttachmentToWorkspace(CopilotToolContext ctx, long uid, int index,
            EmailConnectorAdapter.Attachment attachment) {
        // Size is worked out here so the error text and the success text can both quote it, with
        // null content shown as 0 bytes.
        int bytes = attachment.content() == null ? 0 : attachment.content().length;
        // Without a workspace there is nowhere to save, so the call fails before anything is
        // written and the message points the model to connector_email_read_message instead.
        if (!workspaceAvailable(ctx)) {
            throw new ConnectorAccessException("当前会话没有可用的沙箱工作目录，附件无法保存（"
                    + attachment.filename() + "，" + bytes + " 字节）。文本类内容请改用 connector_email_read_message 查看");
        }
        // The saved name joins uid, index and the sanitised original name with hyphens, with
        // "attachment" passed as the fallback; e.g. uid 1023, index 0, report.pdf gives
        // 1023-0-report.pdf when the name needs no cleaning, so downloading the same attachment
        // again targets the same name.
        String path = saveToWorkspace(ctx, ATTACHMENT_DIR,
                uid + "-" + index + "-" + safeFilename(attachment.filename(), "attachment"), attachment.content());
        // The returned text carries the path saveToWorkspace produced, which the model is told to
        // pass to read_file or publish_file_artifact, and which the send tool's attachments
        // parameter can take.
        return "附件已保存到会话工作目录。\n路径: " + path + "\n类型: " + attachment.contentType()
                + "\n大小: " + bytes + " 字节\n文本类附件可用 read_file 查看内容；"
                + "需要交付给用户请用 publish_file_artifact 发布上面的路径。";
    }

    /**
     * Turns the comma-separated attachments argument into adapter attachments read from the
     * session workspace, in the order listed. Null or blank input gives an empty list, so send
     * always receives a list and files.size() is 0.
     */
    private List<EmailConnectorAdapter.Attachment> loadAttachments(CopilotToolContext ctx, String attachments) {
        List<EmailConnectorAdapter.Attachment> loaded = new ArrayList<>();
        if (attachments == null || attachments.isBlank()) {
            return loaded;
        }
        // 附件从沙箱读取；文件名取路径最后一段
        for (String raw : attachments.split(",")) {
            if (raw.isBlank()) {
                continue;
            }
            // The trimmed path as written is what loadFromWorkspace reads; the slash replacement
            // below only affects the filename attached to the mail.
            byte[] content = loadFromWorkspace(ctx, raw.trim(), false);
            String path = raw.trim().replace('\\', '/');
            // Backslashes become slashes first so Windows-style paths also give their last
            // segment: "dir\\sub\\b.txt" yields "b.txt", and a path with no slash yields itself
            // because lastIndexOf returns -1.
            String filename = path.substring(path.lastIndexOf('/') + 1);
            // The type is guessed from the file name's extension only; when the JDK has no match
            // it falls back to application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(filename);
            loaded.add(new EmailConnectorAdapter.Attachment(filename,
                    contentType == null ? "application/octet-stream" : contentType, content));
        }
        return loaded;
    }

    /**
     * Rejects null, zero and negative values, so the adapter only ever sees positive uids; whether
     * the uid exists in the folder is not checked here.
     */
    private void requireUid(Long uid) {
        if (uid == null || uid <= 0) {
            throw new ConnectorAccessException("uid 不能为空且必须为正整数（取自 connector_email_list_messages "
                    + "或 connector_email_search 结果里的 UID）");
        }
    }

    /**
     * One line per folder, with the unread count only when above zero: INBOX with 120 mails and 5
     * unread gives "- INBOX（120 封，未读 5）", with none unread "- INBOX（120 封）". The final trim drops
     * the trailing newline.
     */
    private String renderFolders(List<EmailConnectorAdapter.MailFolder> folders) {
        if (folders.isEmpty()) {
            return "(没有可列出的文件夹)";
        }
        StringBuilder sb = new StringBuilder("共 " + folders.size() + " 个文件夹：\n");
        for (EmailConnectorAdapter.MailFolder folder : folders) {
            sb.append("- ").append(folder.name()).append("（").append(folder.total()).append(" 封");
            if (folder.unread() > 0) {
                sb.append("，未读 ").append(folder.unread());
            }
            sb.append("）\n");
        }
        return sb.toString().trim();
    }

    /**
     * Shared by list_messages and search; each message becomes one pipe-separated line with
     * placeholders for blank fields, e.g. uid 1023 with no date, unread and flagged starts "- UID
     * 1023 | (无日期) | 未读/已标记". The UID leads each line because read and download need it verbatim;
     * an empty list keeps the header and adds "(没有邮件)".
     */
    private String renderBriefs(String header, List<EmailConnectorAdapter.MessageBrief> briefs) {
        if (briefs.isEmpty()) {
            return header + "\n(没有邮件)";
        }
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (EmailConnectorAdapter.MessageBrief brief : briefs) {
            sb.append("- UID ").append(brief.uid())
                    .append(" | ").append(brief.date() == null || brief.date().isBlank() ? "(无日期)" : brief.date())
                    .append(" | ").append(brief.seen() ? "已读" : "未读").append(brief.flagged() ? "/已标记" : "")
                    .append(" | ").append(brief.from() == null || brief.from().isBlank() ? "(未知发件人)" : brief.from())
                    .append(" | ").append(brief.subject() == null || brief.subject().isBlank() ? "(无主题)" : brief.subject())
                    .append('\n');
        }
        return sb.toString().trim();
    }

    /**
     * Builds subject, envelope, flag line, numbered attachment list and body in that order; it
     * calls isBlank directly on subject, cc and htmlBody, so those must be non-null strings.
     */
    private String renderDetail(EmailConnectorAdapter.MessageDetail detail) {
        StringBuilder sb = new StringBuilder();
        sb.append("主题：").append(detail.subject().isBlank() ? "(无主题)" : detail.subject()).append('\n');
        sb.append("发件人：").append(orPlaceholder(detail.from(), "(未知)")).append('\n');
        sb.append("收件人：").append(orPlaceholder(detail.to(), "(无)")).append('\n');
        // The cc line is left out entirely when blank, whereas from, to and date always print,
        // using a placeholder when empty.
        if (!detail.cc().isBlank()) {
            sb.append("抄送：").append(detail.cc()).append('\n');
        }
        sb.append("日期：").append(orPlaceholder(detail.date(), "(无)")).append(" | UID ").append(detail.uid())
                .append(" | ").append(detail.seen() ? "已读" : "未读");
        if (detail.answered()) {
            sb.append(" / 已回复");
        }
        if (detail.flagged()) {
            sb.append(" / 已标记");
        }
        sb.append('\n');
        if (detail.attachments().isEmpty()) {
            sb.append("附件：无\n");
        } else {
            sb.append("附件 ").append(detail.attachments().size()).append(" 个（下载用 connector_email_download_attachment，传下面的 index）\n");
            for (EmailConnectorAdapter.AttachmentBrief brief : detail.attachments()) {
                // The printed index is brief.index(), the value download_attachment takes as
                // attachment_index, e.g. "  [0] report.pdf | application/pdf | 20480 字节".
                sb.append("  [").append(brief.index()).append("] ").append(brief.filename())
                        .append(" | ").append(brief.contentType()).append(" | ").append(brief.size()).append(" 字节\n");
            }
        }
        // Plain text wins whenever plainBody is true, even if that body is empty; otherwise
        // non-blank HTML source is shown, and only when both are absent does the attachment-only
        // note appear.
        if (detail.plainBody()) {
            sb.append("\n正文：\n").append(detail.body());
        } else if (!detail.htmlBody().isBlank()) {
            sb.append("\n正文（该邮件没有纯文本部分，以下为 HTML 源码）：\n").append(detail.htmlBody());
        } else {
            sb.append("\n正文：(无正文内容，可能是纯附件邮件)");
        }
        return sb.toString().trim();
    }

    /**
     * Null and whitespace-only strings are treated alike, so "  " prints as the placeholder.
     */
    private String orPlaceholder(String value, String placeholder) {
        return value == null || value.isBlank() ? placeholder : value;
    }
}
