/*
 * Callback that receives the Constants.DropButtonAction chosen by a tap on DropButton.
 */
package com.bralara.classmessenger.util;

import com.bralara.classmessenger.Constants;

public interface DropButtonClickHandler {
    void onDropButtonClick(Constants.DropButtonAction action);
}
