# Builds the app's shipped database (src/main/assets/xaa + xab, two halves of one SQLite file,
# user_version 5) from the stub server's data files, so that its ids match the server's.
# Live states start blank: parkings not reported (-2), Vélo'v counts empty; traffic sections fluid.
# Run from the project root: python3 stubs/server/make_db.py
import csv, os, sqlite3, subprocess

def rows(name):
    with open("stubs/server/data/%s.tsv" % name, encoding="utf-8") as f:
        return list(csv.DictReader(f, delimiter="\t", quoting=csv.QUOTE_NONE))

db = "/tmp/infotrafic.db"
if os.path.exists(db):
    os.remove(db)
c = sqlite3.connect(db)
c.executescript("""PRAGMA page_size=1024;
create table parking (_id INTEGER PRIMARY KEY, idparking integer, dispo_auto integer, nbauto integer, nbmoto integer, nbvelo integer, commune VARCHAR, latitude FLOAT, longitude FLOAT, title VARCHAR);
create table velov (_id INTEGER PRIMARY KEY, idvelov integer, total integer, bornedispo integer, velovdispo integer, latitude FLOAT, longitude FLOAT, address VARCHAR, commune VARCHAR, position VARCHAR, title VARCHAR);
create table traffic (_id INTEGER PRIMARY KEY, idtraffic integer, reference integer, zoom integer, latitude VARCHAR, longitude VARCHAR, color VARCHAR);""")
for r in rows("parking"):
    c.execute("insert into parking values (null,?,-2,?,?,?,?,?,?,?)", (r["id"], r["places_auto"], r["places_moto"],
              r["places_velo"], r["commune"], r["lat"], r["lon"], r["nom"]))
for r in rows("velov"):
    c.execute("insert into velov values (null,?,?,'','',?,?,?,?,'',?)", (r["id"], r["bornes"], r["lat"], r["lon"],
              r["adresse"], r["commune"], r["nom"]))
for i, r in enumerate(rows("trafic")):
    pts = [p.split(",") for p in r["points"].split()]
    c.execute("insert into traffic values (null,?,?,?,?,?,'V')", (i + 1, r["id"], r["zoom"],
              ",".join(p[0] for p in pts), ",".join(p[1] for p in pts)))
c.commit()
c.execute("PRAGMA user_version=5")
c.execute("VACUUM")
c.close()
subprocess.run(["split", "-n", "2", db, "src/main/assets/x"], check=True)
