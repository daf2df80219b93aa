/*
 * Stand-in for the app's back end, which can't be had: the user services (SMS code, sign-up, sign-in,
 * password reset). The RSA-encrypted fields can't be read, only checked present (else errorcode 422).
 * Accounts go by the plain device_id: sign-in gives the device's latest account a new salt, so an
 * older session elsewhere then gets errorcode 400.
 */
package stubserver;

import java.util.Map;

public final class UserServices {
    private UserServices() {}

    static void install(StandInServer server) {
        server.registerOpen("user.VerifyCode", UserServices::verifyCode);
        server.registerOpen("user.singup", UserServices::signUp);
        server.registerOpen("user.singin", UserServices::signIn);
        server.registerOpen("Resetpwd.check", UserServices::resetCheck);
        server.registerOpen("Resetpwd.checkCode", UserServices::resetCheckCode);
        server.registerOpen("Resetpwd.changepwd", UserServices::resetChangePassword);
    }

    /** type=Fetch (cellphone) "sends" a code; type=Verify (cellphone, code) accepts any code. */
    static Object verifyCode(Request r) {
        String type = r.need("type");
        r.require("cellphone");
        if (type.equalsIgnoreCase("Fetch")) return Map.of("message", "验证码已发送");
        if (!type.equalsIgnoreCase("Verify")) throw new Failure("422", "未知的类型 " + type);
        r.require("code");
        return Map.of("message", "验证码正确");
    }

    /** cellphone, code, password, comfirm, device_id → result{user_id, salt} of a new account. */
    static Object signUp(Request r) {
        String cellphone = r.need("cellphone");
        r.require("code", "password", "comfirm");
        return idAndSalt(r.records().createAccount(cellphone, r.need("device_id")));
    }

    /** cellphone, password, device_id → result{user_id, salt}: the device's latest account, new salt. */
    static Object signIn(Request r) {
        r.require("cellphone", "password");
        Records.Account a = r.records().signInFromDevice(r.need("device_id"));
        if (a == null) throw new Failure("412", "密码错误");
        return idAndSalt(a);
    }

    private static Object idAndSalt(Records.Account a) { return Map.of("user_id", a.userId, "salt", a.salt()); }

    /** mode_value → result{name}: a token that comes back as redis_name in checkCode. */
    static Object resetCheck(Request r) {
        r.require("mode_value");
        return Map.of("name", r.records().newResetToken());
    }

    /** mode_value, redis_name, code: redis_name must be an unused token from check; sent RSA-encrypted
     *  (unreadable Base64 of 64+ bytes), it uses up the oldest unused token instead. */
    static Object resetCheckCode(Request r) {
        r.require("mode_value", "code");
        String name = r.param("redis_name", "").trim();
        boolean ok = !name.isEmpty() && r.records().takeResetToken(looksEncrypted(name) ? null : name);
        if (!ok) throw new Failure("413", "验证码错误");
        return Map.of("message", "验证码正确");
    }

    /** mode_value, password, verify_password (encrypted, so not compared) → success. */
    static Object resetChangePassword(Request r) {
        r.require("mode_value", "password", "verify_password");
        return Map.of("message", "密码修改成功");
    }

    private static boolean looksEncrypted(String s) {
        try {
            return java.util.Base64.getMimeDecoder().decode(s).length >= 64;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
