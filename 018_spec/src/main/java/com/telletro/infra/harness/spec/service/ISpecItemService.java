/*
 * Declares the spec item operations: writing items with a source type and reference, editing,
 * publishing and unpublishing, and deleting. It also declares domain-scoped reads that return
 * published items, search pages, single items and a per-category map snapshot, and its nested
 * records carry the results of these calls.
 */
package com.telletro.infra.harness.spec.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.spec.dto.SpecItemDto;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecSourceType;

import java.util.List;

public interface ISpecItemService extends IBaseService<SpecItemEntity> {

    WriteResult writeItem(SpecItemDto itemDto, SpecSourceType sourceType, Long operatorId, String sourceRef);

    SpecItemEntity updateItem(SpecItemDto itemDto, Long operatorId);

    SpecItemEntity publishItem(String itemCode, Long operatorId);

    SpecItemEntity unpublishItem(String itemCode, Long operatorId);

    void deleteItem(String itemCode, Long operatorId);

    SpecItemEntity getItemDetail(String itemCode, Long operatorId);

    List<SpecItemEntity> listPublishedByDomain(Long domainId, String itemType, int limit);

    SpecSearchResult searchPublished(Long domainId, String categoryCode, String strength, int page);

    SpecItemEntity getPublishedByCode(Long domainId, String itemCode);

    SpecItemEntity getItemByCode(Long domainId, String itemCode);

    List<SpecMapDomain> mapSnapshot(Long domainId);

    /**
     * created tells a new item apart from a write that did not create one; message carries
     * accompanying text and item the resulting entity.
     */
    record WriteResult(boolean created, String message, SpecItemEntity item) {
    }

    /**
     * total is a long count held apart from the items returned for one page.
     */
    record SpecSearchResult(List<SpecItemEntity> items, long total) {
    }

    record SpecMapPoint(String specCode, String title, String strength) {
    }

    record SpecMapDomain(String categoryCode, String categoryName, String mapDesc, long publishedCount,
                        List<SpecMapPoint> candidates) {
    }
}
