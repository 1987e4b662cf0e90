/*
 * Builds an EnterpriseProductLicense from a fixed license string and prints its key version, or
 * prints the stack trace if an InvalidLicenseVersionException is thrown.
 */
package com.elratia.license;

public class TestLicense
{
    public static void main(String[] args)
    {
        System.out.println("Testing the license code...");

        String licenseCode = "BNCN7M*ZLQZTRDZ350P4FRFZV4G6QPUEPEBKL25CBT9V4+QKH31*7NUQBC9K2WTLM2TVH4+V9M38X56K";

        try
        {
            EnterpriseProductLicense entProdLic = new EnterpriseProductLicense(licenseCode);

            System.out.println("License Key version = " + entProdLic.getLicenseKeyVersion());
        } catch (InvalidLicenseVersionException e)
        {
            e.printStackTrace();
        }

        System.out.println("End of testing the license code.");
    }
}
