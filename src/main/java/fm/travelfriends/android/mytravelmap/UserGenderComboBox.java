/*
 * Integer codes for user gender: 1 male, 2 female, 3 unknown.
 */
package fm.travelfriends.android.mytravelmap;

public class UserGenderComboBox {

    private static final String TAG = UserGenderComboBox.class.getSimpleName();

    /*
    user_gender_unknown = 3
    user_gender_male = 1
    user_gender_female = 2
     */

    public static final Integer USER_GENDER_UNKNOWN = new Integer(3);
    /**
     * Each constant is a separate boxed object, so compare values with equals(), not ==.
     */
    public static final Integer USER_GENDER_MALE = new Integer(1);
    public static final Integer USER_GENDER_FEMALE = new Integer(2);

}
