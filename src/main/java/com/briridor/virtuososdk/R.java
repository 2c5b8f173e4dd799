package com.briridor.virtuososdk;

/**
 * R class for access to definitions within the resource files
 */
public final class R
{
    /**
     * Constructor.
     */
    private R(){}

    /**
     * 
     * String definitions
     *
     */
    public static final class string
    {
        /**
         * Constructor.
         */
        private string(){}
        
        /**
         * Default application version.
         */
        public static int default_version = 2131951835;
        /**
         * Default comment.
         */
        public static int default_comment = 2131951829;
        /**
         * Application PreRelease Build Number.
         */
        public static int default_prerelease_number = 2131951834;
        /**
         * Application Build Number.
         */
        public static int default_build_version = 2131951827;
        /**
         * Application build date.
         */
        public static int default_builde_date = 2131951828;
        /**
         * Full version.
         */
        public static int default_full_version = 2131951831;
    }
  
    /**  
     * Integer definitions
     */
    public static final class integer
    {
        /**
         * Constructor. 
         */
        private integer(){}
        
        /**
         * Default version code.
         */
        public static int default_version_code = 2131427338;
    }
}
