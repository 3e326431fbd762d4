// Stand-in part of the Meilisearch stand-in: parses and evaluates Meilisearch filter expressions
// (=, !=, >, >=, <, <=, IN [..], NOT IN, EXISTS, NOT EXISTS, AND, OR, NOT, parentheses) over JSON
// documents; only filterable attributes may be named, as in Meilisearch.
package com.telletro.infra.stubs.meilisearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class MeiliFilter {

    private final List<String> tokens = new ArrayList<>();
    private final List<Boolean> quoted = new ArrayList<>();
    private final List<String> filterable;
    private int pos;

    private MeiliFilter(String text, List<String> filterable) {
        this.filterable = filterable;
        lex(text);
    }

    /** A filter given as a string, or as an array (AND of items; an inner array is an OR). */
    static Predicate<JsonObject> of(JsonElement filter, List<String> filterable) {
        if (filter == null || filter.isJsonNull()) return d -> true;
        if (filter.isJsonArray()) {
            Predicate<JsonObject> all = d -> true;
            for (JsonElement item : filter.getAsJsonArray()) {
                if (item.isJsonArray()) {
                    Predicate<JsonObject> any = d -> false;
                    for (JsonElement alt : item.getAsJsonArray()) any = any.or(parse(alt.getAsString(), filterable));
                    all = all.and(any);
                } else {
                    all = all.and(parse(item.getAsString(), filterable));
                }
            }
            return all;
        }
        return parse(filter.getAsString(), filterable);
    }

    static Predicate<JsonObject> parse(String text, List<String> filterable) {
        if (text == null || text.isBlank()) return d -> true;
        MeiliFilter p = new MeiliFilter(text, filterable);
        Predicate<JsonObject> result = p.or();
        if (p.pos < p.tokens.size()) throw error("Found unexpected characters at the end of the filter: `" + p.tokens.get(p.pos) + "`.");
        return result;
    }

    private Predicate<JsonObject> or() {
        Predicate<JsonObject> left = and();
        while (keyword("OR")) left = left.or(and());
        return left;
    }

    private Predicate<JsonObject> and() {
        Predicate<JsonObject> left = not();
        while (keyword("AND")) left = left.and(not());
        return left;
    }

    private Predicate<JsonObject> not() {
        if (keyword("NOT")) return not().negate();
        if (symbol("(")) {
            Predicate<JsonObject> inner = or();
            expect(")");
            return inner;
        }
        return condition();
    }

    private Predicate<JsonObject> condition() {
        String attr = next("an attribute");
        if (!filterable.contains(attr)) {
            throw error("Attribute `" + attr + "` is not filterable. Available filterable attributes are: `"
                    + String.join(", ", filterable) + "`.");
        }
        if (keyword("EXISTS")) return d -> d.has(attr);
        if (keyword("NOT")) {
            if (keyword("EXISTS")) return d -> !d.has(attr);
            if (keyword("IN")) return in(attr).negate();
            throw error("Expected `EXISTS` or `IN` after `NOT` in the filter.");
        }
        if (keyword("IN")) return in(attr);
        String op = next("an operator");
        if (!List.of("=", "!=", ">", ">=", "<", "<=").contains(op)) throw error("Unknown operator `" + op + "`.");
        String value = next("a value");
        return switch (op) {
            case "=" -> d -> anyValue(d, attr, v -> same(v, value));
            case "!=" -> d -> !anyValue(d, attr, v -> same(v, value));
            default -> {
                BigDecimal bound = number(value);
                if (bound == null) throw error("Value `" + value + "` is not a number for operator `" + op + "`.");
                yield d -> anyValue(d, attr, v -> {
                    BigDecimal n = v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsBigDecimal() : null;
                    if (n == null) return false;
                    int c = n.compareTo(bound);
                    return switch (op) {
                        case ">" -> c > 0;
                        case ">=" -> c >= 0;
                        case "<" -> c < 0;
                        default -> c <= 0;
                    };
                });
            }
        };
    }

    private Predicate<JsonObject> in(String attr) {
        expect("[");
        List<String> values = new ArrayList<>();
        if (!symbol("]")) {
            do {
                values.add(next("a value"));
            } while (symbol(","));
            expect("]");
        }
        return d -> anyValue(d, attr, v -> values.stream().anyMatch(x -> same(v, x)));
    }

    private static boolean anyValue(JsonObject doc, String attr, Predicate<JsonElement> test) {
        JsonElement v = doc.get(attr);
        if (v == null || v.isJsonNull()) return false;
        if (v.isJsonArray()) {
            for (JsonElement e : (JsonArray) v) if (!e.isJsonNull() && test.test(e)) return true;
            return false;
        }
        return test.test(v);
    }

    /** Numbers compare by value; everything else by its text, ignoring case. */
    private static boolean same(JsonElement v, String value) {
        if (!v.isJsonPrimitive()) return false;
        if (v.getAsJsonPrimitive().isNumber()) {
            BigDecimal n = number(value);
            return n != null && n.compareTo(v.getAsBigDecimal()) == 0;
        }
        return v.getAsString().equalsIgnoreCase(value);
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------- tokens ----------

    private void lex(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < s.length() && s.charAt(j) != c) {
                    if (s.charAt(j) == '\\' && j + 1 < s.length()) j++;
                    sb.append(s.charAt(j++));
                }
                if (j >= s.length()) throw error("Expression `" + s.substring(i) + "` is missing a closing quote.");
                add(sb.toString(), true);
                i = j + 1;
            } else if ("()[],".indexOf(c) >= 0) {
                add(String.valueOf(c), false);
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                boolean two = i + 1 < s.length() && s.charAt(i + 1) == '=' && c != '=';
                add(s.substring(i, i + (two ? 2 : 1)), false);
                i += two ? 2 : 1;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()[],=!<>\"'".indexOf(s.charAt(j)) < 0) j++;
                add(s.substring(i, j), false);
                i = j;
            }
        }
    }

    private void add(String token, boolean isQuoted) {
        tokens.add(token);
        quoted.add(isQuoted);
    }

    private boolean keyword(String word) {
        if (pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean symbol(String s) {
        if (pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equals(s)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!symbol(s)) throw error("Expected `" + s + "` in the filter.");
    }

    private String next(String what) {
        if (pos >= tokens.size()) throw error("Was expecting " + what + " but the filter ended.");
        return tokens.get(pos++);
    }

    private static MeilisearchServer.ApiError error(String message) {
        return new MeilisearchServer.ApiError(400, "invalid_search_filter", message);
    }
}
