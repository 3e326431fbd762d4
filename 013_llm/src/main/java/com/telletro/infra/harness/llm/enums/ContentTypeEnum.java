/*
 * Kind of a skill's reference or script content; stored as the code's text ("1" text, "2" file).
 */
package com.telletro.infra.harness.llm.enums;

import lombok.Getter;

@Getter
public enum ContentTypeEnum {

    TEXT(1, "文本"),
    FILE(2, "文件");

    private final int code;
    private final String name;

    ContentTypeEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
