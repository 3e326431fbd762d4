/*
 * Checks the rules under the endpoints by calling the services directly. These cover the read,
 * edit and manage checks by visibility and membership, the search scopes, the parse state machine,
 * and outbox retries. Bases and documents are made through kb and doc without going through the
 * controllers, while the parse test still uploads through the endpoint so the background parser
 * runs. The dispatcher is invoked by hand, and outbox and document state is read with plain SQL.
 */
package com.telletro.infra.harness.knowledge;

import com.telletro.infra.harness.knowledge.dto.SearchResultDto;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.service.DocumentParseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeMemberService;
import com.telletro.infra.harness.knowledge.service.ISearchService;
import com.telletro.infra.harness.knowledge.service.impl.IndexOutboxService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The rules the jobs rest on: who may read, edit and manage; parse states; outbox retries. */
class KnowledgeRulesTest extends KnowledgeTestBase {

    @Autowired IKnowledgeBaseService kbService;
    @Autowired IKnowledgeMemberService memberService;
    @Autowired IKnowledgeDocumentService docService;
    @Autowired ISearchService searchService;
    @Autowired IndexOutboxService outbox;
    @Autowired DocumentParseService parseService;

    /**
     * Creates a base through the service with owner, org and visibility set. The name embeds the
     * owner and visibility, so one owner's three bases get distinct names.
     */
    private long kb(long owner, long org, String visibility) {
        KnowledgeBaseEntity kb = new KnowledgeBaseEntity();
        kb.setKnowledgeName("kb-" + owner + "-" + visibility);
        kb.setOwnerId(owner);
        kb.setOrgId(org);
        kb.setVisibility(visibility);
        kbService.save(kb);
        return kb.getId();
    }

    /**
     * Saves an ONLINE root document through saveAndIndex. Callers drain the outbox before
     * searching for it.
     */
    private long doc(long kbId, String title, String content) {
        KnowledgeDocumentEntity d = new KnowledgeDocumentEntity();
        d.setKnowledgeId(kbId);
        d.setParentId(0L);
        d.setTitle(title);
        d.setContent(content);
        d.setDocType("ONLINE");
        docService.saveAndIndex(d);
        return d.getId();
    }

    @Test
    void visibilityAndMembershipDecideReadEditManageAndSearchScope() {
        // All three bases belong to user 1 in org 7. A user in the same org (user 2, org 7) may
        // read the ORGANIZATION and PUBLIC bases but not the PRIVATE one, and a user from org 8
        // reads only PUBLIC. Reading a public base grants neither edit nor manage.
        long priv = kb(1, 7, "PRIVATE");
        long org = kb(1, 7, "ORGANIZATION");
        long pub = kb(1, 7, "PUBLIC");

        assertThat(kbService.checkRead(priv, 1L, 7L)).isTrue();
        assertThat(kbService.checkRead(priv, 2L, 7L)).isFalse();
        assertThat(kbService.checkRead(org, 2L, 7L)).isTrue();
        assertThat(kbService.checkRead(org, 3L, 8L)).isFalse();
        assertThat(kbService.checkRead(pub, 3L, 8L)).isTrue();
        assertThat(kbService.checkEdit(pub, 3L)).isFalse();
        assertThat(kbService.checkManage(pub, 3L)).isFalse();
        assertThat(kbService.listAccessible(2L, 7L)).extracting(KnowledgeBaseEntity::getId).containsExactlyInAnyOrder(org, pub);

        // A second invite of the same user returns false instead of changing the role, so roles
        // change only through updateRole. EDITOR gains edit but not manage, which here only the
        // owner holds.
        memberService.invite(priv, 3L, "VIEWER", 1L);
        assertThat(memberService.invite(priv, 3L, "EDITOR", 1L)).isFalse();
        assertThat(kbService.checkRead(priv, 3L, 8L)).isTrue();
        assertThat(kbService.checkEdit(priv, 3L)).isFalse();
        memberService.updateRole(priv, 3L, "EDITOR");
        assertThat(kbService.checkEdit(priv, 3L)).isTrue();
        assertThat(kbService.checkManage(priv, 3L)).isFalse();
        assertThat(kbService.checkManage(priv, 1L)).isTrue();

        doc(priv, "p", "lighthouse keeper private log");
        doc(org, "o", "lighthouse keeper org notes");
        doc(pub, "u", "lighthouse keeper public guide");
        drainOutbox();
        // The scopes as these checks fix them. mine gives the owner all three bases, and all gives
        // what the caller may read. shared gives user 2 the org base and user 3 the private base
        // it is a member of, but not PUBLIC bases. plaza gives only PUBLIC, and passing a
        // knowledgeId narrows all to that base.
        assertThat(titles(searchService.search("lighthouse", null, 1L, 7L, "mine"))).containsExactlyInAnyOrder("p", "o", "u");
        assertThat(titles(searchService.search("lighthouse", null, 2L, 7L, "all"))).containsExactlyInAnyOrder("o", "u");
        assertThat(titles(searchService.search("lighthouse", null, 2L, 7L, "shared"))).containsExactly("o");
        assertThat(titles(searchService.search("lighthouse", null, 3L, 8L, "shared"))).containsExactly("p");
        assertThat(titles(searchService.search("lighthouse", null, 4L, 9L, "plaza"))).containsExactly("u");
        assertThat(titles(searchService.search("lighthouse", pub, 3L, 8L, "all"))).containsExactly("u");
        // getDocumentContent returns null when the caller may not read the base, here the private
        // base for a user in the same org.
        assertThat(searchService.getDocumentContent(jdbcDocId("p"), 2L, 7L, "all")).isNull();

        // After the membership is removed and the outbox drained, the shared scope is empty for
        // the former member.
        memberService.removeMember(priv, 3L);
        drainOutbox();
        assertThat(searchService.search("lighthouse", null, 3L, 8L, "shared")).isEmpty();
    }

    @Test
    void parseMovesPendingToIndexingOrFailed() throws Exception {
        // A .pdf file holding plain text fails to parse and leaves a non-blank error message.
        String owner = login(1, 7);
        long kbId = createKb(owner, "Parse", "PRIVATE", null);

        long bad = upload(owner, kbId, "broken.pdf", "not a pdf at all".getBytes()).get("data").get("id").asLong();
        assertThat(awaitParsed(bad)).isEqualTo("FAILED");
        assertThat(errorMsg(bad)).isNotBlank();

        // The CSV sample's quoted "a, b" field stays one field, with tabs between the fields, and
        // a later dispatch moves INDEXING to SUCCESS.
        long good = upload(owner, kbId, "fine.csv", SampleFiles.of("csv", "kelp")).get("data").get("id").asLong();
        assertThat(awaitParsed(good)).isEqualTo("INDEXING");
        assertThat(docService.getById(good).getContent()).isEqualTo("name\tnote\na, b\tkelp");
        dispatcher.dispatch();
        assertThat(parseStatus(good)).isEqualTo("SUCCESS");

        // A PENDING row submitted with a temp path that does not exist is expected to fail with
        // the missing-temp-file message.
        KnowledgeDocumentEntity lost = new KnowledgeDocumentEntity();
        lost.setKnowledgeId(kbId);
        lost.setTitle("lost");
        lost.setParseStatus("PENDING");
        docService.save(lost);
        parseService.submitParse(lost.getId(), DocumentParseService.getTempDir() + "/missing.txt", "missing.txt");
        assertThat(awaitParsed(lost.getId())).isEqualTo("FAILED");
        assertThat(errorMsg(lost.getId())).isEqualTo("临时文件不存在");

        // resetPendingToFailed turns PENDING rows into FAILED with the restart message and returns
        // the number changed, here 1.
        jdbc.update("update knowledge_document set parse_status = 'PENDING' where id = ?", lost.getId());
        assertThat(docService.resetPendingToFailed()).isEqualTo(1);
        assertThat(errorMsg(lost.getId())).isEqualTo("服务重启，请重新上传");
    }

    @Test
    void outboxRetriesThenFailsAndMarksTheDocument() {
        // The document points at base 999, which the per-test reset guarantees does not exist, and
        // its index event is expected to fail on every pass. The hand-inserted DELETE event for
        // base 5 succeeds on the first dispatch.
        KnowledgeDocumentEntity orphan = new KnowledgeDocumentEntity();
        orphan.setKnowledgeId(999L);
        orphan.setTitle("orphan");
        orphan.setParseStatus("INDEXING");
        docService.save(orphan);
        outbox.recordDocumentIndex(orphan.getId());
        jdbc.update("insert into index_outbox_event (id, event_type, target_type, target_id, status, retry_count) values (?, ?, ?, ?, ?, ?)",
                1L, "DELETE", "KNOWLEDGE_BASE", 5L, "PENDING", 0);

        // Each dispatch adds one retry. After the first pass the event is PENDING with retry_count
        // 1, and after the second the document is still INDEXING. The third pass sets the event
        // FAILED at 3 and the document FAILED, and a fourth leaves the count at 3, so FAILED
        // events are not picked up again.
        dispatcher.dispatch();
        assertThat(event("KNOWLEDGE_BASE")).containsEntry("status", "DONE");
        assertThat(event("DOCUMENT")).containsEntry("status", "PENDING").containsEntry("retry_count", 1);
        dispatcher.dispatch();
        assertThat(parseStatus(orphan.getId())).isEqualTo("INDEXING");
        dispatcher.dispatch();
        assertThat(event("DOCUMENT")).containsEntry("status", "FAILED").containsEntry("retry_count", 3)
                .containsEntry("error_msg", "重试 3 次仍失败");
        assertThat(parseStatus(orphan.getId())).isEqualTo("FAILED");
        assertThat(errorMsg(orphan.getId())).isEqualTo("MeiliSearch索引失败，已达最大重试次数");
        dispatcher.dispatch();
        assertThat(event("DOCUMENT")).containsEntry("retry_count", 3);
    }

    private Map<String, Object> event(String targetType) {
        return jdbc.queryForMap("select status, retry_count, error_msg from index_outbox_event where target_type = ?", targetType);
    }

    private String errorMsg(long docId) {
        return jdbc.queryForObject("select error_msg from knowledge_document where id = ?", String.class, docId);
    }

    private long jdbcDocId(String title) {
        return jdbc.queryForObject("select id from knowledge_document where title = ?", Long.class, title);
    }

    private static List<String> titles(List<SearchResultDto> hits) {
        return hits.stream().map(SearchResultDto::getTitle).toList();
    }
}
