/*
 * Builds display strings for the subscription chooser from localized resources. These cover the
 * start button, storage and price labels, plan descriptions, and trial lengths parsed from
 * ISO-8601 period text.
 */
package capture.lib.views.inapppurchase;

import capture.lib.CaptureStrings;

import com.google.common.base.Strings;

import java.text.DecimalFormat;
import java.time.Period;
import java.time.format.DateTimeParseException;

public class ChooseSubscriptionProvider {

    public String getStartButtonTitle(String trialPeriod) {
        // A null or empty trial period means there is no trial, so the pay wording is used.
        if (Strings.isNullOrEmpty(trialPeriod)) {
            return CaptureStrings.getString("PostLogin_ChooseSubscription_ProceedToPay");
        }
        try {
            // Only DateTimeParseException is caught here. A period with no positive year, month or
            // day makes getTrialText throw a RuntimeException, which propagates to the caller.
            return CaptureStrings.formatString("PostLogin_ChooseSubscription_StartTrial", getTrialText(trialPeriod));
        } catch (DateTimeParseException e) {
            // In case the free trial cannot be parsed by Period (e.g. "PT24H")
            return CaptureStrings.formatString("PostLogin_ChooseSubscription_StartTrial", trialPeriod);
        }

    }

    public String getStorageSpaceString(int gigabytes) {
        return CaptureStrings.formatString("Storage_Breakdown_AmountLabel", gigabytes);
    }

    public String getFormattedAmount(float amount) {
        // Gives at most two decimals, drops trailing zeros and uses no grouping: 2.50 becomes
        // "2.5" and 100.0 becomes "100".
        return new DecimalFormat("###.##").format(amount);
    }

    public String getSubscriptionDescription(boolean hasFree, float maxStorage, String trialText, boolean annual) {
        String renewalText = annual ? CaptureStrings.getString("PostLogin_ChooseSubscription_Yearly")
                : CaptureStrings.getString("PostLogin_ChooseSubscription_Monthly");
        String purchaseSummarySt = hasFree
                ? "PostLogin_ChooseSubscription_WithTrialDescription"
                : "PostLogin_ChooseSubscription_NoTrialDescription";
        // Arguments are passed in the order trial text, formatted storage amount, renewal word,
        // for either template.
        return CaptureStrings.formatString(purchaseSummarySt, trialText, getFormattedAmount(maxStorage), renewalText);
    }

    public String getAmountString(String amountString, String currency, boolean isAnnual) {
        // For example, "USD" and "9.99" with isAnnual false produce "USD 9.99 / " followed by the
        // localized month word.
        return currency + " " + amountString + " / " + (
                isAnnual ? CaptureStrings.getString("PostLogin_ChooseSubscription_Year")
                        : CaptureStrings.getString("PostLogin_ChooseSubscription_Month"));
    }

    public String getTrialText(String trialPeriod) {
        // Accepts forms such as P1M or P2W; weeks are folded into days, so P2W yields 14 days.
        // Time-based text such as PT24H throws DateTimeParseException.
        Period period = Period.parse(trialPeriod);

        int years = period.getYears(), months = period.getMonths(), days = period.getDays();
        String forWhichPeriod;
        // Only the largest nonzero unit is used, so P1Y6M yields year text only. The count goes to
        // getMaybePlural together with its singular and plural keys.
        if (years > 0) {
            forWhichPeriod = CaptureStrings.getMaybePlural(years, "IAP_YearFree", "IAP_YearsFree");
        } else if (months > 0) {
            forWhichPeriod = CaptureStrings.getMaybePlural(months, "IAP_MonthFree", "IAP_MonthsFree");
        } else if (days > 0) {
            forWhichPeriod = CaptureStrings.getMaybePlural(days, "IAP_DayFree", "IAP_DaysFree");
        } else {
            throw new RuntimeException("Unknown trial period!");
        }
        return forWhichPeriod;
    }


}
