/*
 * Holds a fixed in-memory list of login and password pairs for test accounts, built once when the
 * class loads, and looks one up by login. Whether they are offered at all follows from the
 * application being a debug build.
 */
package com.syvavex.base.authorization;

import com.syvavex.base.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestUser {

    private static ArrayList<TestUser> testUsers=new ArrayList<>();
    static {
        testUsers.add(new TestUser("john_111","<password>"));
        testUsers.add(new TestUser("john_222","<password>"));
        testUsers.add(new TestUser("john_74","<password>"));
        testUsers.add(new TestUser("john_76","<password>"));
        testUsers.add(new TestUser("bob_","<password>"));
        testUsers.add(new TestUser("tester_c","<password>"));
        testUsers.add(new TestUser("tester_m","<password>"));
    }

    public static boolean areTestUsersEnabled() {
        return BaseApplication.getInstance().isDebugBuild();
    }

    public static List<TestUser> getTestUsers() {
        // Callers get a read-only view; the list is only filled in the static block above.
        return Collections.unmodifiableList(testUsers);
    }

    /**
     * Linear, case-insensitive scan that returns the first match, or null when no login matches,
     * including for a null argument.
     */
    public static TestUser getTestUser(String login) {

        for (TestUser testUser : testUsers) {
            if(testUser.login.equalsIgnoreCase(login)) {
                return testUser;
            }

        }

        return  null;
    }

    private String login;
    private String password;

    private TestUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
