/*
 * Turns a decoded burn-in track into metadata: the whole track value alone when there are no field
 * definitions or no field values, otherwise also per-field values and the separators.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.burnin.BurninField;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;

import java.util.ArrayList;
import java.util.List;

public class BurninMetadataBuilder {

    public BurninMetadata build(TimecodeTrackField[] fields, String[] separators, BurninTrack track) {
        if ((fields == null) || (fields.length == 0)) {
            return new BurninMetadata(track.value());
        }
        else {
            List<String> values = track.fieldValues();
            if (values.isEmpty()) {
                return new BurninMetadata(track.value());
            }
            else {
                return new BurninMetadata(track.value(),
                                          getBurninFields(fields, values),
                                          separators != null ? List.of(separators) : List.of());
            }
        }
    }

    /**
     * Walks the fields in order, each consuming field.size() consecutive values. A composite field
     * joins them with no separator, while a plain field takes only the first. For example, sizes 2
     * (composite) and 1 over values [a, b, c] give "ab" then "c". Too few values throws
     * IndexOutOfBoundsException.
     */
    private static ArrayList<BurninField> getBurninFields(
        TimecodeTrackField[] fields,
        List<String> values)
    {
        int index = 0;
        var result = new ArrayList<BurninField>();
        for (TimecodeTrackField field: fields) {
            String value = field.isComposite()
                ? String.join("", values.subList(index, index + field.size()))
                : values.get(index);
            result.add(new BurninField(field, value));
            index += field.size();
        }
        return result;
    }

}
