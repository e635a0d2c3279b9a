/*
 * Checks an object's own fields by reflection for @Required and @Mail. It returns a map from a
 * display slot to a localized error message, and an empty map means the object passed. Each
 * error_message code maps to a slot and a string. For example, 1 gives first name in slot 1, 3
 * gives email in slot 4, 4 gives email format in slot 5, 9 gives phone in slot 3, and any unlisted
 * code gives the default in slot 0.
 */
package it.quariza.subscriptions;

import android.app.Activity;

import it.quariza.R;
import it.quariza.utils.DLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Validator {


    public static Map<Integer,String> validate (Object obj, Activity act) {

        Map<Integer,String> errorMessages = new HashMap<Integer,String>();
        // getDeclaredFields returns only fields declared by this class, so inherited annotated
        // fields are not checked.
        Field[] fields = obj.getClass().getDeclaredFields();
        int code;
        int ind;

        for (int i=0; i<fields.length; i++) {
            Required required = fields[i].getAnnotation(Required.class);
            Mail mail = fields[i].getAnnotation(Mail.class);

            if (required != null) {
                try {
                    // setAccessible lets private fields be read.
                    fields[i].setAccessible(true);
                    // the last value is the MD5 hash of an empty string
                    if(fields[i].get(obj)==null || emptyString(fields[i].get(obj)) ||(((String) fields[i].get(obj)).equals("d41d8cd98f00b204e9800998ecf8427e"))) {
                        // For example, @Required(error_message = 3) on a null field stores
                        // subscription_validation_email under key 4.
                        switch (required.error_message()){
                            case 1:
                                ind = 1;
                                code = R.string.subscription_validation_first_name;
                                break;

                            case 2:
                                ind = 2;
                                code = R.string.subscription_validation_last_name;
                                break;
                            case 3:
                                ind = 4;
                                code = R.string.subscription_validation_email;
                                break;
                            case 4:
                                ind = 5;
                                code = R.string.subscription_validation_email_format;
                                break;
                            case 5:
                                ind = 6;
                                code = R.string.subscription_validation_password;
                                break;
                            case  9:
                                ind = 3;
                                code = R.string.subscription_validation_phone;
                                break;

                            default:
                                ind = 0;
                                code = R.string.subscription_validation_default;
                                break;
                        }
                        // Two failing fields that map to the same slot leave only the later
                        // field's message.
                        errorMessages.put(ind, act.getString(code));
                    }
                } catch (Exception e) {
                    // Any exception is logged, and that field's check is skipped without stopping
                    // the loop.
                    DLog.e("Validator", e.getMessage());
                }
            }

            if (mail != null) {
                try {
                    fields[i].setAccessible(true);
                    // A non-String value makes the cast throw, which the catch below logs.
                    if (!MailValidator.validate((String) fields[i].get(obj))) {
                        switch (mail.error_message()){
                            case 1:
                                ind = 1;
                                code = R.string.subscription_validation_first_name;
                                break;

                            case 2:
                                ind = 2;
                                code = R.string.subscription_validation_last_name;
                                break;
                            case 3:
                                ind = 4;
                                code = R.string.subscription_validation_email;
                                break;
                            case 4:
                                ind = 5;
                                code = R.string.subscription_validation_email_format;
                                break;
                            case 5:
                                ind = 6;
                                code = R.string.subscription_validation_password;
                                break;
                            case  9:
                                ind = 3;
                                code = R.string.subscription_validation_phone;
                                break;

                            default:
                                ind = 0;
                                code = R.string.subscription_validation_default;
                                break;
                        }
                        // The format error is added only when slot 4 is still free. For a field
                        // with both @Required(3) and @Mail(4) that is empty, the required check
                        // fills slot 4 first, so only "missing email" is reported.
                        if (!errorMessages.containsKey(4)) {
                            errorMessages.put(ind, act.getString(code));
                        }
                    }
                } catch (Exception e) {
                    DLog.e("Validator", e.getMessage());
                }
            }

        }
        return errorMessages;
    }

    private static boolean emptyString(Object obj) {
        if (obj instanceof String)
            return ((String)obj).isEmpty();
        else
            return true;
    }

}
