package wobs.text.player;

import wobs.number.player.NumberWob;

public class TextWob extends com.galnotec.player.Wob
{
    public String _value;
    private boolean sendOnStart = false;

    public TextWob()
    {
    }

    public TextWob(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }

    @Override
    public void _presentationStarted()
    {
        if (sendOnStart) sendValue();
    }

    @Override
    public String toString()
    {
        return _value;
    }

    private void sendValue()
    {
        sendText(_value, SIG_VALUE);
    }

    public void readData(java.io.DataInputStream in)
    {
        try
        {
            _value = in.readUTF();
            sendOnStart = in.readBoolean();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void processInportEvent(com.galnotec.player.Wob source, int signal)
    {
        switch (signal)
        {
            case SIG_VALUE:
                _value = ((TextWob)source)._value;
                break;
            // trigger
            case SIG_TRIGGER:
                sendText(_value, SIG_VALUE);
                break;
            // num2str
            case SIG_NUM2STR:
                _value = "" + (((NumberWob)source)._value);
                if (_value.endsWith(decodeString("")))
                    _value = _value.substring(0, _value.length() - 2);

                break;
            // append
            case SIG_APPEND:
                String s = ((TextWob)source)._value;
                if (s.equals(""))
                    _value = _value.substring(0, Math.max(0, _value.length() - 1));
                else _value += s;
                break;
        }
    }

    // XORs each character with a repeating five-value key
    private static java.lang.String decodeString(java.lang.String enc)
    {
        char[] res = enc.toCharArray();
        int len = res.length;
        for(int i = 0; i < len; i++)
        {
            int x = res[i];
            int y;
            switch(i % 5)
            {
                case 0: y = 87; break;
                case 1: y = 56; break;
                case 2: y = 26; break;
                case 3: y = 20; break;
                default: y = 2; break;
            }
            res[i] = (char)(x ^ y);
        }

        return new java.lang.String(res);
    }

    static final int SIG_VALUE = 1;
    static final int SIG_TRIGGER = 2;
    static final int SIG_NUM2STR = 3;
    static final int SIG_APPEND = 4;
}
