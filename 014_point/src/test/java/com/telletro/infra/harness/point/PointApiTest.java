/*
 * Drives the point endpoints through MockMvc as user 101 of org 7, against a billing service where
 * the org has not paid. It checks the balance, the packages and the detail page. It then creates
 * an order and decodes its QR code with zxing, comparing the result with the pay URL. Last, it
 * checks that listing, reading and deleting records are limited to the caller's org.
 */
package com.telletro.infra.harness.point;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telletro.infra.harness.point.service.IPointService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/point and /point/records, signed in, against the billing stand-in (unpaid). */
class PointApiTest extends PointTestBase {

    /**
     * Base path; the record jobs sit under /records.
     */
    static final String API = "/api/infra/harness/point";

    @Autowired IPointService pointService;

    @Test
    void integralPackagesAndDetailComeFromTheUnpaidBilling() throws Exception {
        String token = login(101, 7);
        JsonNode integral = call(token, get(API + "/getIntegral"));
        // openPoint is true while points are 0, so the flag and the balance are reported
        // separately.
        assertTrue(integral.path("openPoint").asBoolean());
        assertEquals(0, integral.path("data").path("points").asInt());
        JsonNode packages = call(token, get(API + "/activePackages")).path("data");
        assertEquals(2, packages.size());
        assertEquals("基础套餐", packages.get(0).path("name").asText());
        JsonNode detail = send(token, post(API + "/pointsDetail"), Map.of("orgId", 99, "pageNum", 1, "pageSize", 10));
        assertEquals(0, detail.path("total").asInt());
    }

    @Test
    void orderIsCreatedInFenAndStaysUnpaidWithAQrCodeToPay() throws Exception {
        String token = login(101, 7);
        // payAmount is sent as the yuan string 9.99 and stored in fen: 9.99 × 100 = 999.
        JsonNode created = send(token, post(API + "/createOrder"),
                Map.of("subject", "基础套餐", "payType", "WX_NATIVE", "payAmount", "9.99", "packageId", 1));
        assertEquals(200, created.path("code").asInt(), created.toString());
        // The new order id comes back in msg, not in data.
        String orderId = created.path("msg").asText();
        JsonNode order = call(token, get(API + "/queryOrder").param("orderId", orderId)).path("data");
        assertEquals("UNPAID", order.path("state").asText());
        assertEquals(999, order.path("amount").asLong());

        // queryOrderWithQrcode returns the order under data and the base64 PNG at the top level as
        // qrcodeBase64.
        JsonNode paying = call(token, get(API + "/queryOrderWithQrcode").param("orderId", orderId).param("payWay", "ALI_QR"));
        String url = paying.path("data").path("qrCodeUrl").asText();
        byte[] png = Base64.getDecoder().decode(paying.path("qrcodeBase64").asText());
        var image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(300, image.getWidth());
        // Decoding the 300-pixel PNG with QRCodeReader must give back exactly qrCodeUrl, which
        // shows the image encodes the pay URL.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
        assertEquals(url, decoded);

        // An unknown order id yields neither data nor a QR code.
        JsonNode missing = call(token, get(API + "/queryOrderWithQrcode").param("orderId", "nope").param("payWay", "ALI_QR"));
        assertTrue(missing.path("data").isMissingNode());
        assertTrue(missing.path("qrcodeBase64").isMissingNode());
    }

    @Test
    void recordsAreListedAndTouchedOnlyWithinTheOwnOrg() throws Exception {
        // Two records for org 7 and one for org 8 are written straight through the service; only
        // the first two are visible to the user of org 7.
        pointService.recordTokenUsage(null, "101", "m", "m", "pt-test", "r1", 10, 5, 15, false, 7L);
        pointService.recordTokenUsage(null, "101", "m", "m", "pt-test", "r2", 10, 5, 15, true, 7L);
        String foreign = String.valueOf(pointService.recordTokenUsage(null, "201", "m", "m", "pt-test", "r3", 1, 1, 2, false, 8L).getId());
        String token = login(101, 7);

        JsonNode page = call(token, post(API + "/records/datatables").param("pageNum", "1").param("pageSize", "10"));
        assertEquals(2, page.path("total").asInt());
        String own = page.path("rows").get(0).path("id").asText();
        assertEquals(200, call(token, get(API + "/records/detail/" + own)).path("code").asInt());
        // A record of another org is refused with 无权操作该数据 rather than reported as absent.
        assertEquals("无权操作该数据", call(token, get(API + "/records/detail/" + foreign)).path("msg").asText());
        // A delete mixing own and foreign ids is refused as a whole: org 7 still has 2 rows, so
        // nothing is partly deleted.
        assertEquals("无权操作该数据", call(token, delete(API + "/records/delete/" + own + "," + foreign)).path("msg").asText());
        assertEquals(2, jdbc.queryForObject("select count(*) from point_record where org_id = 7", Integer.class));
        // Deleting only the own id succeeds and leaves one row.
        assertEquals(200, call(token, delete(API + "/records/delete/" + own)).path("code").asInt());
        assertEquals(1, jdbc.queryForObject("select count(*) from point_record where org_id = 7", Integer.class));
    }
}
