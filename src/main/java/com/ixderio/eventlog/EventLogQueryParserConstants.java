package com.ixderio.eventlog;

/**
 * Token literal values and constants.
 */
public interface EventLogQueryParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int WHITE_SPACE = 1;
  /** RegularExpression Id. */
  int OPERATOR = 2;
  /** RegularExpression Id. */
  int OR_TOKEN = 3;
  /** RegularExpression Id. */
  int AND_TOKEN = 4;
  /** RegularExpression Id. */
  int FIELD_STR = 5;
  /** RegularExpression Id. */
  int VALUE = 6;
  /** RegularExpression Id. */
  int OP_LITERAL = 7;
  /** RegularExpression Id. */
  int ESCAPE_CHAR = 8;
  /** RegularExpression Id. */
  int ESCAPED_SEQ = 9;
  /** RegularExpression Id. */
  int LETTER = 10;
  /** RegularExpression Id. */
  int DIGIT = 11;
  /** RegularExpression Id. */
  int WHITE_SP = 12;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<WHITE_SPACE>",
    "<OPERATOR>",
    "\"or\"",
    "\"and\"",
    "<FIELD_STR>",
    "<VALUE>",
    "<OP_LITERAL>",
    "\"\\\\\"",
    "<ESCAPED_SEQ>",
    "<LETTER>",
    "<DIGIT>",
    "<WHITE_SP>",
    "\"\\n\"",
  };

}
