/*
 * Wraps a TextReader and tracks position while reading: the line number, the text of the current
 * line, and the last few completed lines. GetErrorHint turns that history into a message showing
 * the lines around the point reached, and it reads ahead from the wrapped reader to do so.
 */
package com.albenex.pss.manager.schema.parser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class LineNumberTextReader extends TextReader
{

    /**
     * Caps the history of completed lines kept for error hints.
     */
    final int MaxHistoryLines = 3;
    final int MaxLookAheadLines = 3;

    final TextReader _reader;
    final Queue<String> _previousLines;
    final StringBuilder _currentLine;
    int _lineNumber;

    public LineNumberTextReader(TextReader reader)
    {
        super(reader);
        _previousLines = new LinkedList<String>();
        _currentLine = new StringBuilder();
        // Lines are counted from 1.
        _lineNumber = 1;
        _reader = reader;
    }

    public int getLineNumber()
    {
        return _lineNumber;
    }

    public void setLineNumber(int lineNumber)
    {
        _lineNumber = lineNumber;
    }

    public int getColumnNumber()
    {
        // Tabs are stored as four spaces, so a tab counts as four columns.
        return _currentLine.length();
    }

    public String GetErrorHint() throws IOException
    {
        // Captured before read-ahead, which clears and refills the current line.
        int errorColumn = _currentLine.length();
        StringBuilder result = new StringBuilder("at line ");
        result.append(_lineNumber);
        result.append(" near :\r\n");

        while (_previousLines.size() > 0)
        {
            result.append(_previousLines.poll());
            result.append(System.getProperty("line.separator"));
        }

        // Reads on until the line in progress completes, so the error line appears whole; at end
        // of input the partial line is shown instead.
        while (_previousLines.size() == 0 && _reader.peek() != -1)
            read();

        if (_previousLines.size() > 0)
        {
            result.append(_previousLines.poll());
            result.append(System.getProperty("line.separator"));
        }
        else
        {
            result.append(_currentLine.toString());
            result.append(System.getProperty("line.separator"));
        }

        result.append(errorColumn);
        result.append("^");

        result.append(System.getProperty("line.separator"));

        // Appends the following text one character at a time until three more lines have completed
        // or input ends.
        while (_previousLines.size() < 3 && _reader.peek() != -1)
            result.append((char) read());

        return result.toString();
    }

    public int Peek()
    {
        try
        {
            return _reader.peek();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An IOException gives -1, the same value as end of input.
            return -1;
        }
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        // Reads a single character from the wrapped reader and returns that character.
        int result = _reader.read();
        // A line feed ends the line; a carriage return has no case here and is kept as text.
        if (result == 0x0a)
        {
            ++_lineNumber;
            _previousLines.add(_currentLine.toString());
            // Keeps at most three lines, dropping the oldest.
            if (_previousLines.size() > MaxHistoryLines)
                _previousLines.poll();
            _currentLine.setLength(0);
        }
        else if (result == 0x09)
        {
            _currentLine.append("    ");
        }
        else if (result != -1)
        {
            _currentLine.append((char) result);
        }
        return result;
    }

    /**
     * Leaves the wrapped reader open.
     */
    @Override
    public void close() throws IOException
    {
    }
}
