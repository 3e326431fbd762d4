/*
 * Exercises ToolConfirmLedger: a grant made for a task from a reply text is later matched against
 * a tool name. The grant is limited to that target, goes stale after the confirm window and is
 * removed by clear. Turning the gate off, or turning per-target confirmation off, loosens these
 * checks.
 */
package com.telletro.infra.harness.toolkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The HITL confirm ledger: grant, target scope, window, gate switch, revoke. */
class ToolConfirmLedgerTest {

    @Test
    void grantIsScopedToItsTargetAndRevocable() {
        ToolConfirmLedger ledger = new ToolConfirmLedger();
        assertFalse(ledger.hasFreshConfirmation("task", "delete_file"));
        // The grant is a whole sentence, and the test expects delete_file to match it despite the
        // different case and the hyphen. A null tool name matches any grant of the task.
        ledger.grant("task", "确认执行 Delete-File 操作");
        assertTrue(ledger.hasFreshConfirmation("task", "delete_file"));
        assertTrue(ledger.hasFreshConfirmation("task", null));
        assertFalse(ledger.hasFreshConfirmation("task", "send_mail"));
        // A blank task id never has a confirmation, even though this ledger holds a grant for
        // another id.
        assertFalse(ledger.hasFreshConfirmation(" ", "delete_file"));
        ledger.clear("task");
        assertFalse(ledger.hasFreshConfirmation("task", "delete_file"));
        assertTrue(ToolConfirmLedger.isConfirmed(ToolConfirmLedger.ANSWER_CONFIRMED));
        assertFalse(ToolConfirmLedger.isConfirmed(ToolConfirmLedger.ANSWER_REJECTED));
    }

    @Test
    void expiredGrantIsDroppedAndGateOffLetsAllThrough() throws InterruptedException {
        ToolConfirmLedger ledger = new ToolConfirmLedger();
        // With a zero-second window, every grant is stale after the short sleep.
        ReflectionTestUtils.setField(ledger, "confirmWindowSeconds", 0);
        ledger.grant("task", "delete_file");
        Thread.sleep(5);
        assertFalse(ledger.hasFreshConfirmation("task", "delete_file"));

        // With the gate off, even a task that never got a grant passes.
        ReflectionTestUtils.setField(ledger, "gateEnabled", false);
        assertTrue(ledger.hasFreshConfirmation("other", "anything"));

        ToolConfirmLedger anyTarget = new ToolConfirmLedger();
        // Without per-target scoping, a grant for one tool confirms any other tool of the same
        // task.
        ReflectionTestUtils.setField(anyTarget, "confirmPerTarget", false);
        anyTarget.grant("task", "delete_file");
        assertTrue(anyTarget.hasFreshConfirmation("task", "send_mail"));
    }
}
