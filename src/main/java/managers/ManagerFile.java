package managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Вспомогательный класс управления с некоторыми файлами и объектами
 */
public class ManagerFile {

    /**
     * Метод расстягивает объект ImageView (image) - по ширине доступного экрана
     *
     * @param image - растягиваемое изображение
     * @return то же изображение с новыми параметрами разметки
     */
    public static ImageView resizeImageToScreen(Context context, ImageView image) {

        // Worked example: a measured width of 300 and a screen width of 1080 give 3 px per percent
        // and 260 percent added, so the result width is 1080. A measured height of 200 gives 2 px
        // per percent, so the result height is 720.
        int countPercentageAdd = 0;
        int oneCountWidthPercentage;
        int oneCountHeightPercentage;
        int resultWidth = 0;
        int resultHeight = 0;

        //Вызываем открытие изображения, чтобы получить реальные размеры:
        image.measure(0, 0);

        //Получаем ширину экрана:
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Only the screen width is used, and the height follows it by the same percentage.
        int width = size.x;

        //Узнаем сколько занимает 1 процент изображения по ширине и высоте:
        oneCountWidthPercentage = image.getMeasuredWidth() / 100;
        oneCountHeightPercentage = image.getMeasuredHeight() / 100;

        // An image measured narrower than 100 px gives 0 here, and the image is then returned
        // unchanged.
        if (oneCountWidthPercentage != 0) {

            //Узнаем сколько процентов изображения займёт разница изображения и экрана:
            countPercentageAdd = (width - image.getMeasuredWidth()) / oneCountWidthPercentage;

            //Высчитываем результирующие ширину и высоту:
            resultWidth = image.getMeasuredWidth() + (oneCountWidthPercentage * countPercentageAdd);
            resultHeight = image.getMeasuredHeight() + (oneCountHeightPercentage * countPercentageAdd);

            // Linear layout params are tried first, and relative layout params are used if the
            // parent is not a linear layout (the cast of the parent throws ClassCastException).
            try {
                //Попытка насильно указать найстройки:
                LinearLayout.class.cast(image.getParent());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resultWidth, resultHeight);
                image.setLayoutParams(lp);
            } catch (java.lang.ClassCastException e) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(resultWidth, resultHeight);
                image.setLayoutParams(lp);
            }
        }
        return image;
    }

    /**
     * Возвращает размер файла по пути path
     *
     * @param - path - путь к файлу
     * @return - размер в мегабайтах
     */
    public static double getSizePhotos(String path) {
        // Any failure while reading the file length returns 0.
        long fileLength = 0;
        try {
            File f = new File(path);
            if (f != null) {
                fileLength = f.length();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        long fileKb = fileLength / 1024;
        long fileMb = fileKb / 1024;

        String fileTemp;
        double returned = 0;

        // Files under 1 KB report 0.
        if (fileLength < 1024) {
            returned = 0;
        } else {
            // Builds "MB.HH" from whole megabytes and the hundredths of a megabyte left over.
            // For example, 3,500,000 bytes gives 3417 KB and 3 MB, which becomes 3.33.
            fileTemp = String.format(Locale.ENGLISH, "%02d", (fileKb % 1024) * 100 / 1024);
            String integer = "";
            if (fileTemp.length() > 2) {
                integer = fileTemp.substring(0, 2);
            } else {
                integer = fileTemp;
            }

            integer = fileMb + "." + integer;
            returned = Double.parseDouble(integer);
        }

        return returned;
    }

    public static byte[] getByteArrayFromPathImage(String imagePath) {
        // decodeFile returns null for a missing or undecodable file. That case yields null, while
        // a memory or other failure during compression yields an empty array.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        byte[] byteArray;
        try {

            if (bitmap == null) {
                byteArray = null;
            } else {
                //Сжатие в PNG:
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the result.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byteArray = stream.toByteArray();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            byteArray = new byte[0];
        } catch (Exception e) {
            byteArray = new byte[0];
        }
        return byteArray;
    }

    /**
     * Возварщает логическое имя файла для загрузки в сеть
     *
     * @param extension - расширение файла. Пример: ".mp4", ".png" и т.д
     * @return название файла по шаблону: 2017_12_01_01_00_00.png
     */
    public static String getUniqueFilename(String extension) {

        // Second resolution only, so two calls within the same second return the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        //Берём текущую дату со временем
        Date now = new Date();
        String fileName = formatter.format(now) + extension;

        return fileName;
    }
}
