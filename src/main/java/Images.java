/**
 * The heroes' art: each hero id has a frame atlas and a mask atlas of the same frames.
 */
public final class Images {
    public static InterfaceData loadImage(int id) throws Exception {
        return load("hero" + id + ".is");
    }

    public static InterfaceData loadMask(int id) throws Exception {
        return load("hero" + id + "mask.is");
    }

    /**
     * The header is cached by name and the image read only on the first load of that name.
     */
    private static InterfaceData load(String name) throws Exception {
        InterfaceData data = Sprite.loadAtlas(name, null);
        data.load();
        return data;
    }
}
