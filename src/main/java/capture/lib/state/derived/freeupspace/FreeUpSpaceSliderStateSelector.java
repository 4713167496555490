/*
 * Builds the slider model for the free-up-space screen from the category, the clamped cutoff
 * position, the current time and the candidate list. The slider is visible only in categories 2
 * and 3, the ones currCategorySelector splits at the cutoff, and only when there are candidates.
 * Its label states the age of the file at the cutoff, put into a localized newer-than or
 * older-than sentence.
 */
package capture.lib.state.derived.freeupspace;

import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector4;
import capture.lib.state.TimeState;

import java.util.List;

/**
 * Calculates the information for the Free Up Space slider, which is visible for the categories that use a cutoff position.
 *
 */
public class FreeUpSpaceSliderStateSelector extends MappingSelector4<Integer, Integer, TimeState, List<FileObject>, FreeUpSpaceSliderStateSelector.SliderState>
{
    public static class SliderState
    {
        public final boolean visible;
        public final String text;
        public final int max;
        public final int pos;


        SliderState(boolean visible, String text, int max, int pos)
        {
            this.visible = visible;
            this.text = text;
            this.max = max;
            this.pos = pos;
        }

        /**
         * Compares all four fields; text is never null here because map always sets it.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof SliderState))
            {
                return false;
            }
            SliderState sstate = (SliderState)obj;
            return visible == sstate.visible && text.equals(sstate.text) && max == sstate.max && pos == sstate.pos;
        }
    }



    FreeUpSpaceSliderStateSelector()
    {
        super(FreeUpSpaceSelectors.categorySelector,
                FreeUpSpaceSelectors.cutoffPositionSelector,
                TimeState.selector,
                FreeUpSpaceSelectors.candidateSelector);
    }


    @Override
    public SliderState map(Integer category, Integer cutoffPosition, TimeState timeState, List<FileObject> candidateFiles)
    {
        double now = timeState.timeInSeconds;

        // Reading index cutoffPosition below stays in range because cutoffPositionSelector clamps
        // it to 0..size-1 whenever the list is non-empty.
        final boolean isVisible = (candidateFiles.size() > 0) &&
                (category == 2 || category == 3);

        final String text;

        if (isVisible)
        {
            FileObject cutoffFile = candidateFiles.get(cutoffPosition);
            double creationTime = cutoffFile.creationTime;
            String deltaText = formatAge(now, creationTime);
            // The age is wrapped in bold, coloured HTML before it is put into the localized
            // sentence, so the text carries markup.
            String deltaStyled = "<b><font color=\"#1792d0\">" + deltaText + "</font></b>";

            if (category == 2)
            {
                text = String.format(CaptureStrings.getString("FreeUpSpace_NewerThan"), deltaStyled);
            }
            else
            {
                text = String.format(CaptureStrings.getString("FreeUpSpace_OlderThan"), deltaStyled);
            }
        }
        else
        {
            // Not visible, no text
            text = "";
        }

        // max is size-1, so an empty list gives -1 together with visible false.
        int max = candidateFiles.size() - 1;
        return new SliderState(isVisible, text, max, cutoffPosition);
    }


    private static String formatAge(double now, double creationTime)
    {
        // A creation time later than now is clamped to age 0, so the label never shows a negative
        // count.
        double age = now - creationTime;
        if (age < 0)
        {
            age = 0;
        }

        //////////////////////////////////////////////////////////////////////
        if (age < 60)
        {
            // Units step at 60 s, 3600 s, 86400 s, 30-day months (2,592,000 s) and 12-month years
            // of 360 days. Each value is rounded, so 90 s gives round(1.5) = 2 minutes and 59.6 s
            // gives 60 seconds.
            return formatNumber(Math.round(age), "Generic_Time_SecondSingular", "Generic_Time_SecondPlural");
        }
        else if (age < 3600)
        {
            return formatNumber(Math.round(age / 60), "Generic_Time_MinuteSingular", "Generic_Time_MinutePlural");
        }
        else if (age < 3600 * 24)
        {
            return formatNumber(Math.round(age / 3600), "Generic_Time_HourSingular", "Generic_Time_HourPlural");
        }
        else if (age < 3600 * 24 * 30)
        {
            return formatNumber(Math.round(age / (3600 * 24)), "Generic_Time_DaySingular", "Generic_Time_DayPlural");
        }
        else if (age < 3600 * 24 * 30 * 12)
        {
            return formatNumber(Math.round(age / (3600 * 24 * 30)), "Generic_Time_MonthSingular", "Generic_Time_MonthPlural");
        }
        else
        {
            return formatNumber(Math.round(age / (3600 * 24 * 30 * 12)), "Generic_Time_YearSingular", "Generic_Time_YearPlural");
        }
    }

    private static String formatNumber(long value, String strSingular, String strPlural)
    {
        // Only exactly 1 takes the singular string, which gets no number; 0 and every other value
        // use the plural format.
        if (value == 1)
        {
            return CaptureStrings.getString(strSingular);
        }
        else
        {
            return String.format(CaptureStrings.getString(strPlural), value);
        }
    }
}
