/*
 * Builds burn-in text by walking the metadata's fields together with their separators:
 * separators[0] is leading text, and separators[i+1] follows field i. Each field name is mapped to
 * a track element type. A field whose type is requested is written with its separator, while a
 * field of an unrequested type loses its value and keeps only a trimmed separator. The per-type
 * formatter that decides this trimming comes from the factory.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapper;
import com.albenex.pss.util.StringUtil;

import java.util.List;

public class BurninFormatterImpl implements BurninFormatter
{
    private final TimecodeTrackElementMapper timecodeTrackElementMapper;
    private final BurninFieldSeparatorFormatterFactory fieldSeparatorFormatterFactory;

    public BurninFormatterImpl( TimecodeTrackElementMapper timecodeTrackElementMapper,
                                BurninFieldSeparatorFormatterFactory fieldSeparatorFormatterFactory )
    {
        this.timecodeTrackElementMapper = timecodeTrackElementMapper;
        this.fieldSeparatorFormatterFactory = fieldSeparatorFormatterFactory;
    }

    @Override
    public String format( BurninMetadata metadata, List<TimecodeTrackElementType> elements )
    {
        // Metadata without fields is returned as its plain value, which may be null.
        if ( metadata.fields().isEmpty() )
        {
            return metadata.value();
        }
        var fields = metadata.fields();
        var separators = metadata.separators();
        var sb = new StringBuilder();

        if ( ! separators.isEmpty() )
        {
            sb.append( separators.get(0) ); // push leading string separator
        }

        // j=1 as we already added s=separators[0].
        for ( int i = 0, j = 1; i < fields.size(); ++i, ++j )
        {
            // For example, separators ["[", " ", "]"] with requested fields "1" and "2" give "[" +
            // "1" + " " + "2" + "]" = "[1 2]".
            BurninField field = fields.get(i);
            // Missing trailing separators count as empty.
            String separator = ( j < separators.size() ) ? separators.get(j) : "";

            TimecodeTrackElementType timecodeTrackElement = this.timecodeTrackElementMapper.map( field.name() );
            // A field with no known type is dropped together with its separator.
            if ( timecodeTrackElement == null )
            {
                continue;
            }

            BurninFieldSeparatorFormatter fieldSeparatorFormatter =
                this.fieldSeparatorFormatterFactory.create( timecodeTrackElement );

            if ( elements.contains( timecodeTrackElement ) )
            {
                formatMapped( field, separator, fieldSeparatorFormatter, sb );
            }
            else
            {
                // The next field is looked up so that a run of unrequested fields of the same type
                // emits only the last one's separator.
                BurninField nextField = ( i < ( fields.size() - 1 ) ) ? fields.get( i + 1 ) : null;
                formatUnmapped( nextField, separator, timecodeTrackElement, fieldSeparatorFormatter, sb );
            }
        }
        // Whitespace at both ends of the whole text is removed.
        return sb.toString().strip();
    }

    private static void formatMapped( BurninField field,
                                      String separator,
                                      BurninFieldSeparatorFormatter fieldSeparatorFormatter,
                                      StringBuilder sb )
    {
        // An empty value is left out, and the base formatter then keeps its separator without
        // leading whitespace.
        if ( StringUtil.isNotEmpty( field.value() ) )
        {
            sb.append( field.value() );
        }
        sb.append( fieldSeparatorFormatter.formatMapped( field.value(), separator ) );
    }

    private void formatUnmapped( BurninField nextField,
                                 String separator,
                                 TimecodeTrackElementType timecodeTrackElement,
                                 BurninFieldSeparatorFormatter fieldSeparatorFormatter,
                                 StringBuilder sb )
    {
        // The last field always emits its separator; any other unrequested field skips it when the
        // next field maps to the same type.
        if ( ( nextField == null )
             || ( this.timecodeTrackElementMapper.map( nextField.name() ) != timecodeTrackElement ) )
        {
            sb.append( fieldSeparatorFormatter.formatUnmapped( separator ) );
        }
    }
}
