package com.beldavel.LLStoreManager.util;

/**
 * The outcome of an In-app Billing operation: the billing service's response code (0 is
 * success), or one of LLIabHelper's own negative codes, with a message.
 */
public class LLIabResult
{
    /**
     * Entry i describes service response code i, so the order must follow the codes.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};

    private final int _response;
    private final String _message;

    public LLIabResult(int response, String message)
    {
        _response = response;
        _message = message;
    }

    public int getResponse()
    {
        return _response;
    }
    public String getMessage()
    {
        return _message;
    }
    public boolean isSuccess()
    {
        return _response == LLIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString()
    {
        // Negative helper codes and codes past the table show as Helper error. For example, -1005
        // gives Helper error and 7 gives Item already owned.
        String description = _response >= 0 && _response < RESPONSE_DESCRIPTIONS.length ?
                RESPONSE_DESCRIPTIONS[_response] : "Helper error";
        return "LLIabResult: " + _message + " (response " + _response + ": " + description + ")";
    }
}
