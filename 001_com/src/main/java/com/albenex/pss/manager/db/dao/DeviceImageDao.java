/*
 * Loads device images through criteria queries built on the shared DAO base, by row id, image id,
 * attached file or type. The same image id can appear on both deleted and non-deleted rows, so
 * lookups either return every match or prefer a non-deleted one. getImages narrows the database
 * result further in memory by hardware revision. clearOldDefault reuses getImages to find the
 * non-deleted images of one type whose default flag must be dropped.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceImage_;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DeviceImageDao extends DAO<DeviceImage>
{
    public DeviceImageDao()
    {
        super(DeviceImage.class);
    }

    public DeviceImage getById(long id)
    {
        JpaCriteriaQuery<DeviceImage> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.equal(root.get(DeviceImage_.id), id)));
        return findUniqueByCriteria(query);
    }

    /** Returns an image matching the given image id 
     * (non-deleted if there is one, otherwise possibly a deleted one) 
     * @param includeDeleted if false, only the non-deleted image will be returned; if true,
     * it still prioritises the non-deleted image if that exists 
     */
    public DeviceImage getByImageId(String imageId, boolean includeDeleted)
    {
        JpaCriteriaQuery<DeviceImage> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.equal(root.get(DeviceImage_.imageId), imageId));
            if (!includeDeleted)
            {
                predicates.add(builder.isNull(root.get(DeviceImage_.deletionTimeStamp)));
            }
        });
        // When includeDeleted is true, the list may hold both deleted and live rows. The stream
        // returns the first live row if there is one, otherwise the first row, otherwise null. For
        // example, rows [deleted A, live B] give B, and [deleted A] gives A.
        List<DeviceImage> images = findByCriteria(query);
        return images.stream()
            .filter(d -> !d.isDeleted())
            .findFirst()
            .orElse(images.isEmpty() ? null : images.get(0));
    }

    /** Returns all images with the given image id (includes deleted device images) */
    public List<DeviceImage> getAllImagesWithId(String imageId)
    {
        JpaCriteriaQuery<DeviceImage> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.equal(root.get(DeviceImage_.imageId), imageId)));
        return findByCriteria(query);
    }

    public List<DeviceImage> getImages(boolean includeDeleted, DeviceImage.DeviceImageType imageType, DeviceImageHwRequirements hwRequirements)
    {
        JpaCriteriaQuery<DeviceImage> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            if (!includeDeleted)
            {
                predicates.add(builder.isNull(root.get(DeviceImage_.deletionTimeStamp)));
            }
            if (imageType != null)
            {
                predicates.add(builder.equal(root.get(DeviceImage_.imageType), imageType));
            }
            criteriaQuery.orderBy(builder.asc(root.get(DeviceImage_.name)), builder.asc(root.get(DeviceImage_.id)));
        });

        List<DeviceImage> images = findByCriteriaWithFetchJoins(query);

        // Filter by hardware revision if supplied
        if (hwRequirements != null)
        {
            // The image must list this exact revision. An image with revisions {2, 3} is kept for
            // revision 3 and removed for revision 4.
            if (hwRequirements.hwRevision != null)
            {
                images.removeIf(img -> !Arrays.asList(img.getHwRevisions()).contains(hwRequirements.hwRevision));
            }
            // Every extra revision must also be supported. With extras {3, 4}, an image listing
            // {2, 3} is removed because 4 is missing. A null or empty extras set skips this check.
            if (hwRequirements.upgradeExtraHwRevs != null && !hwRequirements.upgradeExtraHwRevs.isEmpty())
            {
                images.removeIf(img -> !new HashSet<>(Arrays.asList(img.getHwRevisions())).containsAll(hwRequirements.upgradeExtraHwRevs));
            }
        }

        return images;
    }

    public DeviceImage getDefaultImage(DeviceImage.DeviceImageType imageType)
    {
        JpaCriteriaQuery<DeviceImage> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            // We search by exact equality for true.
            // We can't search for "not false" because null represents "considered false".
            // There needs to be a single DeviceImage marked "true" per DeviceImageType.
            predicates.add(builder.isNull(root.get(DeviceImage_.deletionTimeStamp)),
                builder.equal(root.get(DeviceImage_.imageType), imageType),
                builder.isTrue(root.get(DeviceImage_.isDefault)));
            // Ordering by name gives a repeatable choice when more than one image of the type is
            // flagged as default, because the unique lookup is called with 1.
            criteriaQuery.orderBy(builder.asc(root.get(DeviceImage_.name)));
        });
        return findUniqueByCriteria(query, 1);
    }

    public void clearOldDefault(DeviceImage imageNewDefault)
    {
        // Only non-deleted images of the new default's type are scanned. The flag is changed on
        // the loaded entities only, and this method does not call save itself.
        List<DeviceImage> deviceImages = getImages(false, imageNewDefault.getImageType(), null);
        for (DeviceImage imageInList : deviceImages)
        {
            if (!imageInList.equals(imageNewDefault) && imageInList.getIsDefault())
            {
                imageInList.setIsDefault(false);
            }
        }
    }

    public DeviceImage find(AttachedFile attachedFile)
    {
        // Several images could reference the same file; the first returned row wins, and null
        // means no image uses it.
        List<DeviceImage> result = getList(buildCriteriaQuery((b,  c, r, p) -> p.add(b.equal(r.get(DeviceImage_.imageFile), attachedFile))));
        return result.isEmpty() ? null : result.get(0);
    }
}
