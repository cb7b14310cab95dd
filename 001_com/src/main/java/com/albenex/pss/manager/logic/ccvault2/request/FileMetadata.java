/*
 * Builds the tag and case-number metadata attached to a file. The add methods create each list on
 * first use and merge their entries. Textual and enumerated tags are grouped by category id, so
 * repeated calls for one category extend a single entry. The static with method copies the first
 * file of a search response through these same add methods, so their limits and de-duplication
 * apply to the copied data as well.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

import com.albenex.pss.manager.logic.evidence.dto.SearchResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.VaultFileAdto;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FileMetadata {

    public static final int MAX_CASE_NUMBERS = 20;
    public static final int MAX_CHARS_CASE_NUMBER = 1024;

    public List<String> tagValueIds;

    public List<String> caseNumbers;

    public List<FileTextualTag> textualTags;

    public List<EnumeratedTagIds> enumeratedTagIds;

    /**
     * An id that is already present is skipped; the check is a linear contains over the list.
     */
    public void addTagValueId(final String id) {
        if (this.tagValueIds == null) {
            this.tagValueIds = new ArrayList<>();
        }
        if (!this.tagValueIds.contains(id)) {
            this.tagValueIds.add(id);
        }
    }

    /**
     * Finds the first entry whose category equals id, so id must be non-null. Values are
     * de-duplicated inside FileTextualTag.addValue.
     */
    public void addTextualTag(final String id, final String value) {
        if (this.textualTags == null) {
            this.textualTags = new ArrayList<>();
        }
        FileTextualTag tag = this.textualTags.stream().filter(t -> id.equals(t.tagCategoryId)).findFirst().orElse(null);
        if (tag == null) {
            tag = new FileTextualTag();
            tag.tagCategoryId = id;
            this.textualTags.add(tag);
        }

        tag.addValue(value);
    }

    /**
     * Unlike textual tags, value ids are not de-duplicated, so adding the same pair twice stores
     * the value id twice.
     */
    public void addEnumeratedTagId(final String id, final String valueId) {
        if (this.enumeratedTagIds == null) {
            this.enumeratedTagIds = new ArrayList<>();
        }
        EnumeratedTagIds tagIds = this.enumeratedTagIds.stream().filter(t -> id.equals(t.tagCategoryId)).findFirst().orElse(null);
        if (tagIds == null) {
            tagIds = new EnumeratedTagIds();
            tagIds.tagCategoryId = id;
            this.enumeratedTagIds.add(tagIds);
        }
        tagIds.addValueId(valueId);
    }

    public void addCaseNumber(String caseNumber) {
        // Filter out invalid case numbers. Empty -> not valid, truncate if very long, only add unique and prevent adding more than max.
        if (!StringUtil.isEmpty(caseNumber)) {

            if (this.caseNumbers == null) {
                this.caseNumbers = new ArrayList<>();
            }

            // Truncation happens before the uniqueness check, so two long numbers that share their
            // first 1024 characters count as one.
            caseNumber = StringUtils.truncate(caseNumber, MAX_CHARS_CASE_NUMBER);

            // Once 20 numbers are stored, any further new number is dropped without notice.
            if (!this.caseNumbers.contains(caseNumber) && this.caseNumbers.size() < MAX_CASE_NUMBERS) {
                this.caseNumbers.add(caseNumber);
            }
        }
    }

    /**
     * Returns null when the response has no files. Otherwise it returns metadata built from
     * files.get(0) only, which is empty if that entry is null.
     */
    public static FileMetadata with(final SearchResponseAdto response) {

        if ((response.files != null) && !response.files.isEmpty()) {

            final FileMetadata metadata = new FileMetadata();

            final VaultFileAdto file = response.files.get(0);

            if (file != null) {

                if (file.caseNumbers != null) {
                    file.caseNumbers.forEach(metadata::addCaseNumber);
                }

                if (file.textualTags != null) {
                    // Each textual tag's textValues must be non-null, because it is iterated
                    // without a check.
                    file.textualTags.forEach(tag -> tag.textValues.forEach(v -> metadata.addTextualTag(tag.tagCategoryId, v)));
                }

                if (file.enumeratedTags != null) {
                    // Only values flagged isEnabled are copied, each under its tag's category id.
                    file.enumeratedTags
                    .forEach(tagIds -> tagIds.values.stream().filter(v -> v.isEnabled).forEach(v -> metadata.addEnumeratedTagId(tagIds.tagCategoryId, v.id)));
                }
            }

            return metadata;
        }
        else {
            return null;
        }
    }
}
