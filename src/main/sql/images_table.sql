-- Schema of the Image Database: applied on every run, so both statements are "if not exists"
create sequence if not exists images_table_seq;
create table if not exists images_table (
  id      integer primary key,
  imgname varchar(255),
  color   varchar(255),
  type    varchar(255),
  url     varchar(1024)
);
