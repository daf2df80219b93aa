package com.we.cjwords.base;

import a.ab;
import a.s;
import a.t;
import a.z;

import com.we.cjwords.user.UserInfoManager;

import java.io.IOException;

public class AuthInterceptor implements t {
	@Override
	public ab a(t.a_2 chain) throws IOException {
		z request = chain.uc();

		s.a_2 urlBuilder = request.sV().tX()
				.bP(request.sV().tL()).bQ(request.sV().tP());

		z.a_2 requestBuilder = request.uD().a(request.uA(), request.uC());

		// requests carrying a Resource header are not given the user's salt and id
		if (request.bW("Resource").size() > 0) {
			requestBuilder.b(request.uB()
					.tI().bJ("Resource").tJ());
		} else {
			// Otherwise the salt and user id from UserInfoManager are added under the names salt
			// and user_id.
			urlBuilder.C("salt", UserInfoManager.getInstance().getSalt());
			urlBuilder.C("user_id", UserInfoManager.getInstance().getUserid());
		}
		// The request is rebuilt from the builders above so that either change is carried by the
		// outgoing request.
		request = requestBuilder.e(urlBuilder.ua()).uF();

        ab response = null;
        try {
            response = chain.b(request);
        }catch (Exception e) {
            throw e;
        }
        response.uJ().uP().K(Long.MAX_VALUE);

		return response;
	}
}
