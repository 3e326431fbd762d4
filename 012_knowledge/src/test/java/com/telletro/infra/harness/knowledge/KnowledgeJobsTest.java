/*
 * Drives the knowledge endpoints end to end through MockMvc as signed-in users, one test per job
 * group: bases, the document tree and uploads, members, search, and the background jobs. Each test
 * signs users in with login, builds its data through the endpoints, and checks the JSON envelope's
 * code, msg and data fields; where the endpoints expose nothing, it reads table rows through the
 * JDBC template instead. Uploads parse in the background, so tests poll with awaitParsed before
 * reading content. Search results appear only after drainOutbox or dispatch has pushed the outbox
 * events to the index. The base class empties every table and the index before each test, so all
 * counts start at zero.
 */
package com.telletro.infra.harness.knowledge;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.knowledge.service.DocumentParseService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/** One test per job group of the knowledge part, through its endpoints and background jobs. */
class KnowledgeJobsTest extends KnowledgeTestBase {

    /**
     * Base paths of the four controllers; each test appends the action segment, such as /save or
     * /delete/{ids}.
     */
    private static final String KB = "/api/infra/harness/knowledgeBase";
    private static final String DOC = "/api/infra/harness/knowledgeDocument";
    private static final String MEMBER = "/api/infra/harness/knowledgeMember";
    private static final String SEARCH = "/api/infra/harness/knowledgeSearch";

    /**
     * Called directly so the stale-parse watchdog and the temp-file cleanup run on demand inside
     * the test.
     */
    @Autowired DocumentParseService parseService;

    @Test
    void knowledgeBaseListSaveVisibilityDelete() throws Exception {
        // User 101 in org 7 owns the bases, while user 202 sits in org 8, so even the ORGANIZATION
        // base of org 7 stays out of that user's view.
        String owner = login(101, 7);
        String other = login(202, 8);
        // KB-A is created with no visibility, so the service default applies; the other user's
        // empty accessible list shows that this default also hides it from a different org.
        long a = createKb(owner, "KB-A", null, null);
        long b = createKb(owner, "KB-B", "ORGANIZATION", null);

        // The datatables page counts both bases for their owner, and accessible lists both for the
        // owner but none for the user from org 8.
        JsonNode page = call(owner, post(KB + "/datatables").param("pageNum", "1").param("pageSize", "10"));
        assertThat(page.get("total").asLong()).isEqualTo(2);
        assertThat(call(owner, get(KB + "/accessible")).get("data")).hasSize(2);
        assertThat(call(other, get(KB + "/accessible")).get("data")).isEmpty();

        // Changing visibility needs manage rights, so the other user gets the no-manage-rights
        // message while the owner gets code 200. Once KB-A is PUBLIC, it is the only base the
        // other user can see.
        assertThat(send(other, put(KB + "/visibility"), Map.of("id", a, "visibility", "PUBLIC")).get("msg").asText()).isEqualTo("无管理权限");
        assertThat(send(owner, put(KB + "/visibility"), Map.of("id", a, "visibility", "PUBLIC")).get("code").asInt()).isEqualTo(200);
        JsonNode seen = call(other, get(KB + "/accessible")).get("data");
        assertThat(seen).hasSize(1);
        assertThat(seen.get(0).get("knowledgeName").asText()).isEqualTo("KB-A");

        // A delete fails with code 500 when the caller lacks rights on any listed id. The
        // comma-separated request for B and the other user's C fails as a whole, and B's single
        // membership row still being present shows that nothing was removed.
        assertThat(call(other, delete(KB + "/delete/" + b)).get("code").asInt()).isEqualTo(500);
        long c = createKb(other, "KB-C", null, null);
        assertThat(call(owner, delete(KB + "/delete/" + b + "," + c)).get("code").asInt()).isEqualTo(500);
        assertThat(jdbc.queryForObject("select count(*) from knowledge_member where knowledge_id = ?", Long.class, b)).isOne();
        // When the owner deletes B alone, B's member rows go with it, and only KB-A stays
        // accessible.
        assertThat(call(owner, delete(KB + "/delete/" + b)).get("code").asInt()).isEqualTo(200);
        assertThat(call(owner, get(KB + "/accessible")).get("data")).hasSize(1);
        assertThat(jdbc.queryForObject("select count(*) from knowledge_member where knowledge_id = ?", Long.class, b)).isZero();
    }

    @Test
    void documentsTreeUploadSegmentsEditMoveDelete() throws Exception {
        // The base gets a chunk size of 40. The note's three paragraphs, each longer than 40
        // characters, are expected to split into more than one segment.
        String owner = login(101, 7);
        long kb = createKb(owner, "Docs", "PRIVATE", 40);

        // The root FOLDER is the tree's only node, so its id is read from element 0. The ONLINE
        // note is then placed under it through parentId.
        send(owner, post(DOC + "/save"), Map.of("knowledgeId", kb, "title", "Folder", "docType", "FOLDER"));
        JsonNode tree = call(owner, get(DOC + "/tree/" + kb)).get("data");
        assertThat(tree).hasSize(1);
        long folder = tree.get(0).get("id").asLong();
        send(owner, post(DOC + "/save"), Map.of("knowledgeId", kb, "parentId", folder, "title", "Note", "docType", "ONLINE"));
        JsonNode children = call(owner, get(DOC + "/children/" + kb + "/" + folder)).get("data");
        assertThat(children).hasSize(1);
        long note = children.get(0).get("id").asLong();

        // Every supported extension gets a generated sample holding the same marker text, so one
        // contains check covers every parser; the ids are kept in upload order.
        List<Long> uploaded = new ArrayList<>();
        for (String ext : List.of("txt", "md", "csv", "html", "docx", "xlsx", "xls", "pptx", "ppt", "pdf")) {
            JsonNode r = upload(owner, kb, "sample." + ext, SampleFiles.of(ext, "Harbor report " + ext));
            assertThat(r.get("code").asInt()).as(ext).isEqualTo(200);
            uploaded.add(r.get("data").get("id").asLong());
        }
        // Each upload is polled until it leaves PENDING and PROCESSING. INDEXING means the text
        // was extracted but the outbox has not yet been dispatched, which is why SUCCESS is not
        // expected here.
        for (int i = 0; i < uploaded.size(); i++) {
            long id = uploaded.get(i);
            assertThat(awaitParsed(id)).isEqualTo("INDEXING");
            String content = call(owner, get(DOC + "/detail/" + id)).get("data").get("content").asText();
            assertThat(content).as("content of upload %d", i).contains("Harbor report");
        }
        // Rejections come back in msg. An unsupported extension is named in the message, and a
        // second sample.txt in the same base hits the duplicate-name check.
        assertThat(upload(owner, kb, "tool.exe", new byte[]{1, 2}).get("msg").asText()).startsWith("不支持的文件类型: exe");
        assertThat(upload(owner, kb, "sample.txt", "again".getBytes()).get("msg").asText()).startsWith("同名文件已存在");

        // The stats show one folder and eleven documents (the note plus ten uploads). Ten are
        // still counted as parsing, which matches the ten uploads sitting in INDEXING.
        JsonNode stats = call(owner, get(DOC + "/stats/" + kb)).get("data");
        assertThat(stats.get("folderCount").asInt()).isEqualTo(1);
        assertThat(stats.get("docCount").asInt()).isEqualTo(11);
        assertThat(stats.get("parsingCount").asInt()).isEqualTo(10);
        // With pageSize 5, pageDocs reports the full total of 11 but returns only five records.
        JsonNode page = call(owner, get(DOC + "/pageDocs").param("knowledgeId", "" + kb).param("pageSize", "5")).get("data");
        assertThat(page.get("total").asInt()).isEqualTo(11);
        assertThat(page.get("records")).hasSize(5);

        // Blank lines give the segmenter break points. Because the first segment must begin with
        // the first paragraph, the segments are shown to keep document order.
        String text = "First paragraph about tides and harbors in spring.\n\n"
                + "Second paragraph about ships leaving the harbor at dawn.\n\n"
                + "Third paragraph about nets drying on the quay.";
        assertThat(send(owner, put(DOC + "/saveContent"), Map.of("id", note, "content", text)).get("code").asInt()).isEqualTo(200);
        JsonNode segments = call(owner, get(DOC + "/segments/" + note)).get("data");
        assertThat(segments.size()).isGreaterThan(1);
        JsonNode seg = call(owner, get(DOC + "/segment/" + segments.get(0).get("segmentId").asLong())).get("data");
        assertThat(seg.get("content").asText()).startsWith("First paragraph");
        // reindex returns the same count as the segments just read, so rebuilding unchanged
        // content yields the same split.
        assertThat(call(owner, put(DOC + "/reindex/" + note)).get("data").asInt()).isEqualTo(segments.size());

        // Moving the note to parentId 0 puts it at the root and empties the folder. A new Inner
        // child is then added, so deleting the folder shows that its children go with it while the
        // moved note survives.
        assertThat(send(owner, put(DOC + "/move"), Map.of("id", note, "parentId", 0, "sort", 1)).get("code").asInt()).isEqualTo(200);
        assertThat(call(owner, get(DOC + "/children/" + kb + "/" + folder)).get("data")).isEmpty();
        send(owner, post(DOC + "/save"), Map.of("knowledgeId", kb, "parentId", folder, "title", "Inner", "docType", "ONLINE"));
        assertThat(call(owner, delete(DOC + "/delete/" + folder)).get("code").asInt()).isEqualTo(200);
        assertThat(jdbc.queryForObject("select count(*) from knowledge_document where title in ('Folder','Inner')", Long.class)).isZero();
        assertThat(call(owner, get(DOC + "/detail/" + note)).get("data").get("title").asText()).isEqualTo("Note");
    }

    @Test
    void membersInviteListRoleRemove() throws Exception {
        // Guest 303 starts with no rights on the private base. The owner counts as a member, so
        // after the invite the list holds two entries.
        String owner = login(101, 7);
        String guest = login(303, 9);
        long kb = createKb(owner, "Team", "PRIVATE", null);

        assertThat(send(owner, post(MEMBER + "/invite"), Map.of("knowledgeId", kb, "userId", 303, "role", "VIEWER")).get("code").asInt()).isEqualTo(200);
        assertThat(call(owner, get(MEMBER + "/list/" + kb)).get("data")).hasSize(2);
        // A VIEWER can neither list members, which needs manage rights, nor save a document, which
        // needs edit rights. After the role is raised to EDITOR, the same save succeeds.
        assertThat(call(guest, get(MEMBER + "/list/" + kb)).get("msg").asText()).isEqualTo("无管理权限");
        assertThat(send(guest, post(DOC + "/save"), Map.of("knowledgeId", kb, "title", "x")).get("msg").asText()).isEqualTo("无编辑权限");

        assertThat(send(owner, put(MEMBER + "/role"), Map.of("knowledgeId", kb, "userId", 303, "role", "EDITOR")).get("code").asInt()).isEqualTo(200);
        assertThat(send(guest, post(DOC + "/save"), Map.of("knowledgeId", kb, "title", "by guest")).get("code").asInt()).isEqualTo(200);

        // Removal takes away even read access, so the tree request returns the no-access message.
        assertThat(call(owner, delete(MEMBER + "/remove/" + kb + "/303")).get("code").asInt()).isEqualTo(200);
        assertThat(call(guest, get(DOC + "/tree/" + kb)).get("msg").asText()).isEqualTo("无访问权限");
    }

    @Test
    void searchKeywordScopesRebuildReconcileStatsDocument() throws Exception {
        // Guest 404 is in org 9, outside the owner's org 7, so the private base stays hidden from
        // it until the base turns PUBLIC or the guest is invited.
        String owner = login(101, 7);
        String guest = login(404, 9);
        long kb = createKb(owner, "Ocean", "PRIVATE", null);
        long txt = upload(owner, kb, "falcon.txt", "The peregrine falcon nests on cliffs by the sea.".getBytes()).get("data").get("id").asLong();
        long html = upload(owner, kb, "gull.html", SampleFiles.of("html", "Gulls follow fishing boats")).get("data").get("id").asLong();
        // Both parses are awaited first, and drainOutbox then pushes their index events; only
        // after that does the txt document reach SUCCESS.
        awaitParsed(txt);
        awaitParsed(html);
        drainOutbox();
        assertThat(parseStatus(txt)).isEqualTo("SUCCESS");

        // The mine scope returns one hit carrying the document and base ids, a fragment containing
        // the term, and a positive ranking score. The guest's plaza search finds nothing while the
        // base is PRIVATE.
        JsonNode hits = call(owner, get(SEARCH + "/keyword").param("keyword", "falcon").param("scope", "mine")).get("data");
        assertThat(hits).hasSize(1);
        assertThat(hits.get(0).get("docId").asLong()).isEqualTo(txt);
        assertThat(hits.get(0).get("knowledgeId").asLong()).isEqualTo(kb);
        assertThat(hits.get(0).get("fragment").asText()).contains("falcon");
        assertThat(hits.get(0).get("rankingScore").asDouble()).isGreaterThan(0);
        assertThat(call(guest, get(SEARCH + "/keyword").param("keyword", "falcon").param("scope", "plaza")).get("data")).isEmpty();

        // After the base turns PUBLIC, admin/rebuild reports one base and two documents indexed,
        // and the guest's two-word plaza query then finds the HTML document.
        send(owner, put(KB + "/visibility"), Map.of("id", kb, "visibility", "PUBLIC"));
        JsonNode report = call(owner, post(SEARCH + "/admin/rebuild")).get("data");
        assertThat(report.get("successKb").asInt()).isEqualTo(1);
        assertThat(report.get("totalDocs").asInt()).isEqualTo(2);
        assertThat(call(guest, get(SEARCH + "/keyword").param("keyword", "gulls boats").param("scope", "plaza")).get("data")).hasSize(1);

        // The invite is followed by drainOutbox before the guest's shared-scope search is expected
        // to see the base's documents.
        send(owner, post(MEMBER + "/invite"), Map.of("knowledgeId", kb, "userId", 404, "role", "VIEWER"));
        drainOutbox();
        assertThat(call(guest, get(SEARCH + "/keyword").param("keyword", "peregrine").param("scope", "shared")).get("data")).hasSize(1);

        // reconcile reports the database and the index as consistent with two indexed documents,
        // and the base's stats agree. The document endpoint returns the stored text verbatim to
        // the now-invited guest.
        JsonNode reconcile = call(owner, get(SEARCH + "/admin/reconcile")).get("data");
        assertThat(reconcile.get("consistent").asBoolean()).isTrue();
        assertThat(reconcile.get("meiliCount").asLong()).isEqualTo(2);
        assertThat(call(owner, get(SEARCH + "/admin/stats").param("knowledgeId", "" + kb)).get("data").get("indexedCount").asLong()).isEqualTo(2);
        JsonNode whole = call(guest, get(SEARCH + "/document/" + txt)).get("data");
        assertThat(whole.get("content").asText()).isEqualTo("The peregrine falcon nests on cliffs by the sea.");
    }

    @Test
    void backgroundOutboxWatchdogAndTempCleanup() throws Exception {
        String owner = login(101, 7);
        long kb = createKb(owner, "Jobs", "PRIVATE", null);
        // After parsing, one dispatch turns the document SUCCESS and leaves DONE as the only
        // outbox status.
        long doc = upload(owner, kb, "a.md", SampleFiles.of("md", "tidal notes")).get("data").get("id").asLong();
        awaitParsed(doc);
        dispatcher.dispatch();
        assertThat(parseStatus(doc)).isEqualTo("SUCCESS");
        assertThat(jdbc.queryForList("select distinct status from index_outbox_event", String.class)).containsExactly("DONE");
        // All events are back-dated 8 days (8 × 24 × 3600 × 1000 ms), and cleanDone is then
        // expected to delete every row.
        jdbc.update("update index_outbox_event set update_time = ?", new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        dispatcher.cleanDone();
        assertThat(jdbc.queryForObject("select count(*) from index_outbox_event", Long.class)).isZero();

        // A document left PROCESSING with an update time 11 minutes back (11 × 60 × 1000 ms) is
        // expected to become FAILED once checkStaleProcessing runs.
        jdbc.update("update knowledge_document set parse_status = 'PROCESSING', update_time = ? where id = ?",
                new Date(System.currentTimeMillis() - 11 * 60 * 1000), doc);
        parseService.checkStaleProcessing();
        assertThat(parseStatus(doc)).isEqualTo("FAILED");

        // The temp directory may not exist yet, so it is created first. One file is aged 2 hours
        // (2 × 3600 × 1000 ms) and the other left fresh; cleanTempFiles must delete only the aged
        // one. The fresh file is removed by hand at the end because the per-test reset covers only
        // the tables and the index.
        File dir = new File(DocumentParseService.getTempDir());
        dir.mkdirs();
        File old = new File(dir, "old-upload.txt");
        File fresh = new File(dir, "fresh-upload.txt");
        Files.writeString(old.toPath(), "x");
        Files.writeString(fresh.toPath(), "y");
        assertThat(old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000)).isTrue();
        parseService.cleanTempFiles();
        assertThat(old).doesNotExist();
        assertThat(fresh).exists();
        fresh.delete();
    }
}
