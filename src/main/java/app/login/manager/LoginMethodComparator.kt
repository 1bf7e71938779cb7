/*
 * Orders login methods by method_id ascending, using compareValues.
 */
package app.login.manager

import com.renrinex.android.asdk.core.net.entity.LoginMethod

class LoginMethodComparator : Comparator<LoginMethod> {
    override fun compare(first: LoginMethod, second: LoginMethod): Int {
        return compareValues(first.method_id, second.method_id)
    }
}
