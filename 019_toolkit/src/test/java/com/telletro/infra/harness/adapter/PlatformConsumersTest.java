/*
 * Runs the Forest clients CloudStorageConsumer and AipPointConsumer against a local
 * platform-services HTTP server. The storage test takes one file through upload, list, download,
 * preview URL, callback upload and delete. The billing test expects an org nobody credited to have
 * zero points, an expired trial, refused consumption and UNPAID orders. Once the server credits an
 * org, its trial is active and it can consume up to its balance. Billing state lives in static
 * server state shared by both tests and is reset after all of them.
 */
package com.telletro.infra.harness.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dtflys.forest.Forest;
import com.sun.net.httpserver.HttpServer;
import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.dto.CreateOrderDto;
import com.telletro.infra.harness.adapter.dto.DirectConsumePointsDto;
import com.telletro.infra.harness.adapter.dto.FileAttachmentDto;
import com.telletro.infra.harness.adapter.dto.PayOrderWithQrcodeDto;
import com.telletro.infra.harness.adapter.dto.PointsDetailQueryDto;
import com.telletro.infra.harness.adapter.service.AipPointConsumer;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.stubs.platform.PlatformServicesServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Forest clients against the platform-services stand-in: file store round trip, billing unpaid. */
class PlatformConsumersTest {

    /**
     * The server and both clients are shared by the two tests, created once before all of them and
     * stopped after all of them.
     */
    static HttpServer server;
    static CloudStorageConsumer storage;
    static AipPointConsumer points;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the platform URL property gets the port
        // actually bound. The clients are created only after that property is set.
        server = PlatformServicesServer.start(0);
        System.setProperty("telletro.platform.url", "http://127.0.0.1:" + server.getAddress().getPort());
        storage = Forest.client(CloudStorageConsumer.class);
        points = Forest.client(AipPointConsumer.class);
    }

    @AfterAll
    static void stop() {
        // resetBilling is static, so billing state outlives the stopped server; it is cleared here
        // so later test classes start unpaid.
        server.stop(0);
        PlatformServicesServer.resetBilling();
    }

    @Test
    void storageUploadListPreviewDownloadDelete(@TempDir Path tmp) throws Exception {
        // The heading holds non-ASCII text, so the byte comparison and the UTF-8 string comparison
        // below also check that the encoding survives the round trip.
        File file = Files.writeString(tmp.resolve("notes.md"), "# 标题\nbody").toFile();
        // The upload answers with the new file id as a string, and list takes ids as Long, hence
        // the parse on the next call.
        R<String> up = storage.upload(file, "material/u1/20250101");
        assertTrue(R.isSuccess(up));
        String id = up.getData();

        // List reports the original file name and gives the extension without its dot, here md.
        List<FileAttachmentDto> listed = storage.list(List.of(Long.valueOf(id)));
        assertEquals(1, listed.size());
        assertEquals("notes.md", listed.getFirst().getOriginalFilename());
        assertEquals("md", listed.getFirst().getExt());

        // The downloaded bytes must equal the bytes of the file on disk.
        assertArrayEquals(Files.readAllBytes(file.toPath()), storage.download(id, null));
        // The preview URL is fetched with the plain JDK client, outside Forest, and must serve the
        // same text decoded as UTF-8.
        String url = storage.getPreviewUrl(id, 1).getData();
        HttpResponse<String> viaUrl = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals("# 标题\nbody", viaUrl.body());
        // The callback upload answers with a URL containing /storage/file/.
        assertTrue(storage.uploadCallbackUrl(file, "qiniu-kodo-pub").getData().contains("/storage/file/"));

        // After delete, the preview call fails and list leaves the id out instead of failing.
        assertTrue(R.isSuccess(storage.delete(id)));
        assertFalse(R.isSuccess(storage.getPreviewUrl(id, 1)));
        assertTrue(storage.list(List.of(Long.valueOf(id))).isEmpty());
    }

    @Test
    void billingAnswersUnpaidUnlessATestCreditsTheOrg() {
        // Org 7 is never credited. Its balance compares equal to zero (compareTo, so the scale
        // does not matter), its trial reads as expired, and consuming 1.5 points fails.
        assertEquals(0, BigDecimal.ZERO.compareTo(points.getIntegral(7L).getData().getPoints()));
        assertTrue(points.checkTrialExpired(7L).getData().isTrialExpired());
        DirectConsumePointsDto consume = new DirectConsumePointsDto();
        consume.setOrgId(7L);
        consume.setPoints(new BigDecimal("1.5"));
        consume.setTaskId("req-1");
        assertFalse(R.isSuccess(points.directConsumePoints(consume)));

        CreateOrderDto order = new CreateOrderDto();
        order.setSubject("基础套餐");
        order.setAmount(9900L);
        // Uses the first active package, so the server must offer at least one.
        order.setPackageId(points.activePackages().getData().getFirst().getId());
        order.setOrgId(7L);
        // A created order stays UNPAID through both the QR-code query and the plain query, and the
        // QR-code query still returns a QR URL.
        String orderId = points.createOrder(order).getData();
        PayOrderWithQrcodeDto paying = points.queryOrderWithQrcode(orderId, "WX_NATIVE").getData();
        assertEquals("UNPAID", paying.getState());
        assertNotNull(paying.getQrCodeUrl());
        assertEquals("UNPAID", points.queryOrder(orderId).getData().getState());
        assertFalse(R.isSuccess(points.queryOrder("missing")));
        PointsDetailQueryDto detail = new PointsDetailQueryDto();
        detail.setOrgId(7L);
        // Org 7 has no points history, because its only consumption was refused.
        assertEquals(0, points.pagerIntegralDetail(detail).getData().getTotal());

        // Crediting org 8 with 2 points makes its trial active. Consuming 1.5 leaves 0.5, and a
        // second 1.5 fails because 0.5 does not cover it.
        PlatformServicesServer.markPaid(8L, new BigDecimal("2"));
        consume.setOrgId(8L);
        assertFalse(points.checkTrialExpired(8L).getData().isTrialExpired());
        assertTrue(R.isSuccess(points.directConsumePoints(consume)));
        assertEquals(0, new BigDecimal("0.5").compareTo(points.getIntegral(8L).getData().getPoints()));
        assertFalse(R.isSuccess(points.directConsumePoints(consume)));
    }
}
