/*
 * Builds the requests of the login exchange, all sent under the login opcode. These are the
 * protocol-version init, an OS login with user and password, and the two SSPI steps that acquire a
 * security package and trade context tokens. Each factory wraps a command struct in a DefaultTask.
 * Variants that need extra buffer handling override the request or response hooks in anonymous
 * subclasses.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Login requests: the init exchange and the authentication sub-operations. Replies land in the
 * command's own buffer, as for {@link DefaultTask}.
 */
class LoginTask<S extends Struct<S>> extends DefaultTask<S>
{
    private LoginTask(S cmd)
    {
        super(CfgdHeader.CFGD_OPCODE_LOGIN, cmd);
    }

    /**
     * The type parameter is unused; it only allows LoginTask.&lt;CfgdLoginInitCmd&gt;init().
     *
     * @see CfgdLoginInitCmd#newInstance(short)
     */
    public static <S> LoginTask<CfgdLoginInitCmd> init()
    {
        // The init command carries the protocol version this client speaks,
        // ProtocolProvider.PROTOCOL_VERSION_CUR.
        return new LoginTask<CfgdLoginInitCmd>(CfgdLoginInitCmd.newInstance(ProtocolProvider.PROTOCOL_VERSION_CUR));
    }

    /**
     * An OS login with an empty user name and password.
     */
    public static LoginTask<CfgdLoginOsCmd> nullAuth()
    {
        // Going through auth means even these empty credentials are cleared once the exchange
        // completes.
        return auth("", new char[0]);
    }

    /**
     * The credentials are zeroed in the command once the request has been answered.
     */
    public static LoginTask<CfgdLoginOsCmd> auth(String user, char[] password)
    {
        return new LoginTask<CfgdLoginOsCmd>(CfgdLoginOsCmd.newInstance(user, password))
        {
            @Override
            protected void setResponse(ByteBuffer[] response)
            {
                // Cleared before the reply is passed on, and on the failure path below as well, so
                // the password does not stay in the command buffer whether the request is answered
                // or fails.
                getCommand().clearCredentials();
                super.setResponse(response);
            }

            @Override
            protected void setResponse(Throwable thrown)
            {
                getCommand().clearCredentials();
                super.setResponse(thrown);
            }
        };
    }

    public static LoginTask<CfgdLoginSspiCmd> acquire(String packageName)
    {
        return new LoginTask<CfgdLoginSspiCmd>(CfgdLoginSspiCmd.acquire(packageName));
    }

    /**
     * Sends the token after the header. The reply is a header and the agent's token, which is
     * read back into the same token buffer and left flipped for the next context step.
     */
    public static LoginTask<CfgdLoginSspiCmd> accept(final ByteBuffer token)
    {
        // The header declares the token length as a short taken from the bytes remaining, so the
        // token's position and limit must frame exactly the bytes to send, and that count must fit
        // in a short.
        CfgdLoginSspiCmd cmd = CfgdLoginSspiCmd.accept().setLength((short) token.remaining());
        return new LoginTask<CfgdLoginSspiCmd>(cmd)
        {
            @Override
            public ByteBuffer[] getRequestBuffers()
            {
                // Gathered write: the header buffer first, then the token bytes from its position
                // to its limit.
                return new ByteBuffer[]{getCommand().getBuffer(), token};
            }

            @Override
            public ByteBuffer[] getResponseBuffers(int length)
            {
                ByteBuffer header = getCommand().getBuffer();
                // The caller's token buffer is reused for the reply. Clear resets it, then the
                // limit is the reply length minus the header bytes, so a scatter read splits the
                // reply between them. Example: a 40-byte reply with 12 header bytes remaining
                // leaves a 28-byte token. The token's capacity must reach that limit, or limit
                // throws IllegalArgumentException.
                token.clear();
                token.limit(length - header.remaining());
                // ProtocolTask.setResponse flips both buffers.
                return new ByteBuffer[]{header, token};
            }
        };
    }
}
