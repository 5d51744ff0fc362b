/**
 * Holds a disk's name plus its read, write and temperature values, already turned into display
 * strings by the constructor.
 */
public class InfoDisco {
    String nome_disco;
    String lettura;
    String scrittura;
    String temperatura;
    public InfoDisco(String nome,double in_l, double in_s,int temp) {
        nome_disco = nome;
        lettura = in_l + "KB/s";
        scrittura = in_s + "KB/s";
        temperatura = temp + " gradi";
    }
}
