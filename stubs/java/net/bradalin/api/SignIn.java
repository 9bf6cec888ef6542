/*
 * Stand-in for the service's sign-in, which can't be had here: it gives a token for the one
 * configured user of the StandInService at the address.
 */
package net.bradalin.api;

import java.io.IOException;

public class SignIn {
    public static String token(String server) throws IOException {
        return StandInService.at(server).signIn();
    }
}
