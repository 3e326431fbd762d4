/*
 * Turns a guest script's argument value into plain Java values for the tool executor: objects to
 * maps, arrays to lists, and strings, booleans and numbers to their Java forms (whole numbers as
 * Long). A missing or non-object argument gives an empty map.
 */
package com.telletro.infra.harness.copilot.codemode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Value;

final class CodeModeValueConverter {

    private CodeModeValueConverter() {
    }

    static Map<String, Object> toMap(Value value) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (value == null || value.isNull() || !value.hasMembers() || value.hasArrayElements()
                || value.canExecute()) {
            return out;
        }
        for (String key : value.getMemberKeys()) {
            out.put(key, toJava(value.getMember(key)));
        }
        return out;
    }

    private static Object toJava(Value v) {
        if (v == null || v.isNull()) return null;
        if (v.isBoolean()) return v.asBoolean();
        if (v.isString()) return v.asString();
        if (v.isNumber()) {
            if (v.fitsInLong()) return v.asLong();
            return v.asDouble();
        }
        if (v.hasArrayElements()) {
            List<Object> list = new ArrayList<>();
            for (long i = 0; i < v.getArraySize(); i++) {
                list.add(toJava(v.getArrayElement(i)));
            }
            return list;
        }
        if (v.isHostObject()) return v.asHostObject();
        if (v.canExecute()) return null;
        if (v.hasMembers()) return toMap(v);
        return v.toString();
    }
}
