/*
 * Turns the free-up-space candidates into the category rows offered to the user. It sums candidate
 * sizes overall and per asset type, then emits one item for each category that has something to
 * free, each with a localized name and a size estimate.
 */
package capture.lib.state.derived.freeupspace;

import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector2;
import capture.lib.state.TimeState;
import capture.lib.util.MiscUtil;
import capture.lib.views.settings.FreeUpSpaceCategoriesView;

import java.util.ArrayList;
import java.util.List;

public class FreeUpSpaceCategoryItemsSelector extends MappingSelector2<List<FileObject>, TimeState, List<FreeUpSpaceCategoriesView.CategoryItem>>
{
    FreeUpSpaceCategoryItemsSelector()
    {
        super(FreeUpSpaceSelectors.candidateSelector,
                TimeState.selector);
    }

    @Override
    public List<FreeUpSpaceCategoriesView.CategoryItem> map(List<FileObject> candidateFiles, TimeState timeState)
    {
        // Sum up how much space can be freed in each category
        long totalFreeable = 0;
        long videosFreeable = 0;
        long photosFreeable = 0;

        // Asset type 2 feeds videosFreeable and type 3 feeds photosFreeable, while any other type
        // counts only toward the total. Example: sizes 100 (type 2), 50 (type 3) and 30 (type 7)
        // give total 180, videos 100 and photos 50.
        for (FileObject file : candidateFiles)
        {
            totalFreeable += file.getSize();
            int assetType = file.getAssetType();

            if (assetType == 2)
            {
                videosFreeable += file.getSize();
            }
            else if (assetType == 3)
            {
                photosFreeable += file.getSize();
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////

        ArrayList<FreeUpSpaceCategoriesView.CategoryItem> categories = new ArrayList<>();

        // Items are added in id order 3, 4, 5, 1, and each appears only when its sum is positive.
        // With the example above, all four appear with sizes -1, 100, 50 and 180; item 3 is given
        // -1, so its row shows the indeterminate estimate.
        if (totalFreeable > 0)
        {
            categories.add(makeItem(3, -1, "FreeUpSpace_RemoveOld"));
        }

        // Only list videos and photos categories when appropriate - to hide the irrelevant categories
        if (videosFreeable > 0)
        {
            categories.add(makeItem(4, videosFreeable, "FreeUpSpace_RemoveVideos"));
        }

        if (photosFreeable > 0)
        {
            categories.add(makeItem(5, photosFreeable, "FreeUpSpace_RemoveScreenshots"));
        }

        if (totalFreeable > 0)
        {
            categories.add(makeItem(1, totalFreeable, "FreeUpSpace_RemoveAll"));
        }

        return categories;
    }


    private static FreeUpSpaceCategoriesView.CategoryItem makeItem(int id, long maxSizeForCategory, String nameKey)
    {
        String sizeText;
        // Zero would take the formatted branch, but map only ever passes -1 or a positive sum
        // here.
        if (maxSizeForCategory >= 0)
        {
            sizeText = String.format(CaptureStrings.getString("FreeUpSpace_SpaceEstimate"), MiscUtil.createSizeStringFromBytes(maxSizeForCategory));
        }
        else
        {
            // Negative means it's not calculated, for example the oldest files category
            sizeText = CaptureStrings.getString("FreeUpSpace_SpaceEstimateIndeterminate");
        }

        // The boolean is true only for a positive size, so the -1 item is built with false.
        return new FreeUpSpaceCategoriesView.CategoryItem(id, maxSizeForCategory > 0, CaptureStrings.getString(nameKey), sizeText);
    }

}
