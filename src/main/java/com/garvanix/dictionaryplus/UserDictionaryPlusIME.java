package com.garvanix.dictionaryplus;

import android.inputmethodservice.InputMethodService;

/**
 * Input method service with no overrides; all behaviour comes from InputMethodService itself.
 */
public class UserDictionaryPlusIME extends InputMethodService{

}
