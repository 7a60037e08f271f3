/*
 * Result codes that GoodsActivity puts in the result intent's code extra. Only SUCCESS yields
 * RESULT_OK.
 */
package com.milevio.gavewallet;

public class PaymentResult {
    public static final int SUCCESS = 0;
    public static final int USER_CANCEL = 1;
    public static final int USER_TOKEN_UNAVAILABLE = 2;
    public static final int FAILED = 3;
    public static final int SERVER_ERROR = 4;
    public static final int PROCESSING = 5;
}
