/*
 * Kinds of token the SQL tokenizer yields; this parser tests NumericLiteral and Eof.
 */
package com.albenex.pss.manager.schema.parser;

public enum SqlTokenType {
    None,
    Identifier,
    Label,
    ReservedWord,
    Operator,
    StringLiteral,
    NumericLiteral,
    BinaryLiteral,
    CommentKeyword,
    BatchSeparator,
    Eof
}
