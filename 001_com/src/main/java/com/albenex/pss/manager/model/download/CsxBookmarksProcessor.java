/*
 * Reads a JSON bookmarks file into CsxVideoBookmarks and keeps each non-null bookmark that reports
 * itself valid. The kept bookmarks are grouped under the download file name derived from their
 * device file name. The groups are handed to the video logic for this device in one call, and the
 * log reports how many were applied against how many entries were read.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiList;

import java.util.List;

public class CsxBookmarksProcessor extends JsonFilePipeProcessor<CsxBookmarksProcessor.CsxVideoBookmarks>
{
	private static final Log	LOG						= Log.makeLog();
    private static final int	MAX_BOOKMARK_FILE_SIZE	= 5000000;

	private Logic		logic;
    private Device		device;

    public CsxBookmarksProcessor(Logic logic, Device device, String fileName)
    {
        super(fileName, MAX_BOOKMARK_FILE_SIZE, CsxVideoBookmarks.class, "bookmarks file");
		this.logic = logic;
        this.device = device;
    }

	@Override
	protected void processObject(CsxVideoBookmarks csxBookmarks)
	{
		// Counts every list entry, null or invalid included, so the logged total can exceed the
		// applied count.
		int count = 0;
        // A null object or bookmark list imports and logs nothing.
        if (csxBookmarks != null && csxBookmarks.bookmarks != null)
        {
            var bookmarks = new MultiList<String, CsxVideoBookmark>();
			for (var bm : csxBookmarks.bookmarks)
            {
				count++;
                if (bm != null && bm.isValid())
                {
                    String fileName = DownloadFileName.fromDeviceFileName(bm.file);
                    bookmarks.add(fileName, bm);
                }
            }

            var updated = logic.videoLogic()
                               .applyCsxVideoBookmarks(device, bookmarks);
            LOG.info("Imported %s/%s CSX bookmarks from %s", updated, count, fileName);
        }
    }

	public static class CsxVideoBookmarks
    {
        public List<CsxVideoBookmark> bookmarks;
    }

}
