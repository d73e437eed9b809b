/*
 * Shared base for the sign-in screens. It provides blocking precondition checks for the login
 * chain, a retryLogin hook that the activity calls after recreation, and typed access to the host
 * activity as EbooksComFragmentsListener.
 */
package com.evderio.ebookreader.backend;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.utils.time.ExactTime;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;

import java8.util.Optional;

public class EbooksComBaseFragment extends BaseFragment {

    /**
     * Blocking DNS lookup of the host returned by EbooksComUrls.resolveHost; any IOException, such
     * as a failed resolution, counts as no network. It is reached from the io thread in the login
     * chain.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean isNetworkAvailable() {
        try {
            InetAddress.getByName(EbooksComUrls.resolveHost("google.com"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Waits for a reference date from ExactTime and compares only the year and the day of year
     * with the device clock. For example, reference day 69 against device day 70 fails, while any
     * difference within the same day passes.
     */
    protected boolean isDeviceDateValid(){
        Calendar calendar = Calendar.getInstance();
        Date date = ExactTime.getExactDate().toBlocking().value();
        calendar.setTime(date);

        Calendar deviceTime = Calendar.getInstance();

        return calendar.get(Calendar.YEAR) == deviceTime.get(Calendar.YEAR) &&
               calendar.get(Calendar.DAY_OF_YEAR) == deviceTime.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The date is checked first, so when both checks would fail the caller gets DateException. The
     * checks report failure by throwing; they never return false.
     */
    protected boolean checkConnectivityAndDate(){
        if(!isDeviceDateValid()){
            throw new DateException();
        }else if(!isNetworkAvailable()){
            throw new ConnectionException();
        }else{
            return true;
        }
    }

    public void retryLogin(){}

    /**
     * Empty when the fragment is detached. A host activity that does not implement the listener
     * makes the cast throw ClassCastException.
     */
    protected Optional<EbooksComFragmentsListener> getListener() {
        return Optional.ofNullable((EbooksComFragmentsListener) getActivity());
    }

    protected class DateException extends RuntimeException{}

    protected class ConnectionException extends RuntimeException{}
}
