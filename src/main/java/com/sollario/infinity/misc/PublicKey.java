/*
 * Holds a single encoded key string in a public static field for other code to read; the class
 * itself contains no logic.
 */
package com.sollario.infinity.misc;

public class PublicKey {
    public static String GOOGLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkQvWWlrpmjo9WVmS1ZBGb4hMllzjj26KGulpyJUAFEuBum85JE9PyMLyg4mHxdU4HETBgLnw0T6cLmiYLIXXVmq4l3Tnz4OpM5VmoRR5GjnIYn/ojCqq8VnEfnrKuqZGSfJ6h1XP57mp+qHoYLP+nlM9ZqK9WJg3m1liMI2TNKc66qBBgd9H/mupfNPYMhsEewN1AgppxrLGH3BzKoV0XsOmcUe2oRIzGfMW+l2vS/7vYD4HM4oFPUj5M7rxogGkJTIhoxOfLzRWNget2QL6b3rsgwJgyrbB/50JaSr8X1V1VKXuaqfUv5Mz2sen3HMdPvTltHLBysQsseJb38iw5wIDAQAB";
}
