/*
 * Maps message keys to numbered, localized message texts. Each Error constant pairs a numeric code
 * with a resource key; fromMessage first stores its format arguments in a static field shared by
 * all constants, then returns either the matching constant's text with an MSG prefix or, for keys
 * no constant uses, the plain localized text. Because toString reads that shared field, its output
 * depends on the arguments of the most recent fromMessage call.
 */
package IxteNix;

public class ErrorMessages {
    
    Error ErrorMessage;
    
    /**
     * Inside this class, Error names this nested enum, not java.lang.Error.
     */
    public static enum Error 
    {
        CantConnectToServer (1,"CantConnectToServer"),
        CantConnectToServerTooManyConnections(2,"CantConnectToServerTooManyConnections"),
        ServiceNotSupportedInActiveSession (3,"ServiceNotSupportedInActiveSession"),
        RequestOutOfRange (4,"RequestOutOfRange"),
        RequestSequenceError(5,"RequestSequenceError"),
        ConditionNotCorrect(6,"ConditionNotCorrect"),
        DataTransferAlreadyInProgress (7,"DataTransferAlreadyInProgress"),
        IncorrectMessageLength (8,"IncorrectMessageLength"),
        SubFunctionNotSupported(9,"SubFunctionNotSupported"),
        ServiceNotSupported(10,"ServiceNotSupported"),
        TauthExpired(11,"TauthExpired"),
        TauthIsActive(12,"TauthIsActive"),
        TachographBusy(13,"TachographBusy"),
        CANUnknownError(14,"CANUnknownError"),
        RemoteDownloadNotEnabled(15,"RemoteDownloadNotEnabled"),
        RemoteDownloadNotSupported(16,"RemoteDownloadNotSupported"),
        TooManyAuthenticationErrors(17,"TooManyAuthenticationErrors"),
        UnknownSubfunctionSetOrRoutineIdentifier(18,"UnknownSubfunctionSetOrRoutineIdentifier"),
        CompanyCardExpiredOrNotLocked(19,"CompanyCardExpiredOrNotLocked"),
        TooManyAPDUErrors(20,"TooManyAPDUErrors"),
        ZeroLengthReceivedFromTachograph(21,"ZeroLengthReceivedFromTachograph"),
        FWWriteErrorFileResetNotAllowed(22,"FWWriteErrorFileResetNotAllowed"),
        FWWriteError(23,"FWWriteError"),
        FWWritenOK(24,"FWWritenOK"),
        FWWriteErrorToBig(25,"FWWriteErrorToBig"),
        FWWriteErrorBadSequenceRequested(26,"FWWriteErrorBadSequenceRequested"),
        Card2DownloadSuccessfully(27,"Card2DownloadSuccessfully"),
        Card2DownloadStarted(28,"Card2DownloadStarted"),
        Card2DownloadError(29,"Card2DownloadError"),
        Card1DownloadSuccessfully(30,"Card1DownloadSuccessfully");
        
        /**
         * The code is printed as three digits in the prefix; the error string is both the match
         * key in fromMessage and the resource key for the text.
         */
        private final int code;
        private final String error;
        
        Error (int code, String error)
        {
            this.code = code;
            this.error = error;
        }
        
        /**
         * One array for all constants, overwritten by every fromMessage call.
         */
        private static Object arguments[];
        
        /**
         * fromMessage("TachographBusy") matches code 13 and returns "MSG013: " plus the localized
         * text; an unmatched key returns only its localized text. Called with no extra arguments,
         * varargs passes an empty array rather than null, so the formatting branch is taken.
         */
        public static String fromMessage(String error, Object... arguments)
        {
            Error.arguments = arguments;
            for (Error err: Error.values())
                if ((err.getError() == null)?(error==null):err.getError().equals(error))
                    return err.toString();
            if (arguments!=null)
                return Globals.Stringformat(Main.messages.getString(error), arguments);
            else
                return Main.messages.getString(error);
        }
        
        public String getError()
        {
            return error;
        }
        
        public int getCode()
        {
            return code;
        }
        
        @Override
        public String toString ()
        {
            // %03d pads the code to three digits, so 4 becomes 004 and 30 becomes 030.
            if (arguments!=null)
                return "MSG" + String.format("%03d", code) + ": " + Globals.Stringformat(Main.messages.getString(error), arguments);
            else
                return "MSG" + String.format("%03d", code) + ": " + Main.messages.getString(error);
        }
        
    }
}
