package brasanex.shut.parser;

/** Constants of the report-descriptor parser; the parser gives them as numbers. */
public interface ConstParser {
}
